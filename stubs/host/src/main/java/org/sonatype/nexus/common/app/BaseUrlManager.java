/*
 * Stand-in for the host's base URL manager: the server's base URL as the request being served reached it.
 */
package org.sonatype.nexus.common.app;

import org.springframework.stereotype.Component;

@Component
public class BaseUrlManager
{
  /**
   * The base URL of the server, as detected.
   */
  public String getOrDetect() {
    return detectUrl();
  }

  public String detectUrl() {
    return BaseUrlHolder.get();
  }
}
