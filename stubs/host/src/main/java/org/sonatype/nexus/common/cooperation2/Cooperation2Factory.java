/*
 * Stand-in for the host's cooperation factory: makes a cooperation of the given settings.
 */
package org.sonatype.nexus.common.cooperation2;

import java.time.Duration;

import org.springframework.stereotype.Component;

@Component
public class Cooperation2Factory
{
  public Config configure() {
    return new Config();
  }

  public static class Config
  {
    private boolean enabled = true;

    private Duration majorTimeout = Duration.ofSeconds(60);

    public Config enabled(final boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public Config majorTimeout(final Duration majorTimeout) {
      this.majorTimeout = majorTimeout;
      return this;
    }

    /**
     * The stand-in waits at most the major timeout for another caller's result.
     */
    public Config minorTimeout(final Duration minorTimeout) {
      return this;
    }

    public Cooperation2 build(final String id) {
      return new Cooperation2(id, enabled, majorTimeout);
    }
  }
}
