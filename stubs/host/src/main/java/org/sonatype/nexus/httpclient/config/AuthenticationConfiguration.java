/*
 * Stand-in for the host's HTTP client API: credentials sent to a remote, of a type.
 */
package org.sonatype.nexus.httpclient.config;

import org.sonatype.nexus.crypto.secrets.Secret;

public abstract class AuthenticationConfiguration
{
  private final String type;

  private boolean preemptive;

  protected AuthenticationConfiguration(final String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public boolean isPreemptive() {
    return preemptive;
  }

  public void setPreemptive(final boolean preemptive) {
    this.preemptive = preemptive;
  }

  /**
   * The stored secret of these credentials, null when they hold none.
   */
  public Secret getSecret() {
    return null;
  }
}
