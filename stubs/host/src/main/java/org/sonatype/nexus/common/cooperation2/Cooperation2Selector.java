/*
 * Stand-in for the host's cooperation selector: the cooperation factory of the deployment (the stand-in has the
 * local one).
 */
package org.sonatype.nexus.common.cooperation2;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class Cooperation2Selector
{
  private final Cooperation2Factory factory;

  public Cooperation2Selector(final Cooperation2Factory factory) {
    this.factory = factory;
  }

  public Cooperation2Factory select() {
    return factory;
  }
}
