/*
 * Stand-in for the host's HTTP client API: one proxy server.
 */
package org.sonatype.nexus.httpclient.config;

public class ProxyServerConfiguration
{
  private boolean enabled;

  private String host;

  private int port;

  private AuthenticationConfiguration authentication;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(final int port) {
    this.port = port;
  }

  public AuthenticationConfiguration getAuthentication() {
    return authentication;
  }

  public void setAuthentication(final AuthenticationConfiguration authentication) {
    this.authentication = authentication;
  }
}
