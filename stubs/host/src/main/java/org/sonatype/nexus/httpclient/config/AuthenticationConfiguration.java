/*
 * Stand-in for the host's HTTP client API: credentials sent to a remote, of a type.
 */
package org.sonatype.nexus.httpclient.config;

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
}
