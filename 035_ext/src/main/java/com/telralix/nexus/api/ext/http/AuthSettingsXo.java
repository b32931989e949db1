/*
 * A mutable bean of proxy login details; each field starts null and is set and read unchanged
 * through its accessors.
 */
package com.telralix.nexus.api.ext.http;

/**
 * Authentication at a proxy: user name and password, with the NTLM host and domain for NTLM.
 */
public class AuthSettingsXo
{
  /**
   * Boxed, so an unset flag is null, which is distinct from false.
   */
  private Boolean enabled;

  private String username;

  private String password;

  private String ntlmHost;

  private String ntlmDomain;

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(final Boolean enabled) {
    this.enabled = enabled;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public String getNtlmHost() {
    return ntlmHost;
  }

  public void setNtlmHost(final String ntlmHost) {
    this.ntlmHost = ntlmHost;
  }

  public String getNtlmDomain() {
    return ntlmDomain;
  }

  public void setNtlmDomain(final String ntlmDomain) {
    this.ntlmDomain = ntlmDomain;
  }
}
