/*
 * A mutable bean describing one proxy; every field starts null.
 */
package com.telralix.nexus.api.ext.http;

/**
 * A proxy server: whether it is used, its host and port, and its authentication.
 */
public class ProxySettingsXo
{
  private Boolean enabled;

  private String host;

  /**
   * Held as text, so nothing here checks that it is numeric.
   */
  private String port;

  /**
   * Nested login details, null when not set.
   */
  private AuthSettingsXo authInfo;

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(final Boolean enabled) {
    this.enabled = enabled;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  public String getPort() {
    return port;
  }

  public void setPort(final String port) {
    this.port = port;
  }

  public AuthSettingsXo getAuthInfo() {
    return authInfo;
  }

  public void setAuthInfo(final AuthSettingsXo authInfo) {
    this.authInfo = authInfo;
  }
}
