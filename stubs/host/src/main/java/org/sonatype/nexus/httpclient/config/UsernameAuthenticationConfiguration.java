/*
 * Stand-in for the host's HTTP client API: user name and password credentials.
 */
package org.sonatype.nexus.httpclient.config;

import org.sonatype.nexus.crypto.secrets.Secret;

public class UsernameAuthenticationConfiguration
    extends AuthenticationConfiguration
{
  public static final String TYPE = "username";

  private String username;

  private Secret password;

  public UsernameAuthenticationConfiguration() {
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

  @Override
  public Secret getSecret() {
    return password;
  }
}
