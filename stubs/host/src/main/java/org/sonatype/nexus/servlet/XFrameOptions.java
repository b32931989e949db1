/*
 * Stand-in for the host's X-Frame-Options setting: whether the server's pages may be shown in frames of other
 * sites (setting nexus.http.xframeoptions, SAMEORIGIN by default).
 */
package org.sonatype.nexus.servlet;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class XFrameOptions
{
  private final String value;

  public XFrameOptions(@Value("${nexus.http.xframeoptions:SAMEORIGIN}") final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
