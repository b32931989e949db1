/*
 * Stand-in for the host's HTTP client API: NTLM credentials.
 */
package org.sonatype.nexus.httpclient.config;

import org.sonatype.nexus.crypto.secrets.Secret;

public class NtlmAuthenticationConfiguration
    extends AuthenticationConfiguration
{
  public static final String TYPE = "ntlm";

  private String username;

  private Secret password;

  private String domain;

  private String host;

  public NtlmAuthenticationConfiguration() {
    super(TYPE);
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public Secret getPassword() {
    return password;
  }

  public void setPassword(final Secret password) {
    this.password = password;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(final String domain) {
    this.domain = domain;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  @Override
  public Secret getSecret() {
    return password;
  }
}
