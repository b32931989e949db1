/*
 * Stand-in for the host's stored e-mail configuration.
 */
package org.sonatype.nexus.internal.email;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.email.EmailConfiguration;

public class EmailConfigurationData
    implements EmailConfiguration
{
  private boolean enabled;

  private String host;

  private int port;

  private String username;

  private Secret password;

  private String fromAddress;

  private String subjectPrefix;

  private boolean startTlsEnabled;

  private boolean startTlsRequired;

  private boolean sslOnConnectEnabled;

  private boolean sslCheckServerIdentityEnabled;

  private boolean nexusTrustStoreEnabled;

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public void setHost(final String host) {
    this.host = host;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
  public void setPort(final int port) {
    this.port = port;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public void setUsername(final String username) {
    this.username = username;
  }

  @Override
  public Secret getPassword() {
    return password;
  }

  @Override
  public void setPassword(final Secret password) {
    this.password = password;
  }

  @Override
  public String getFromAddress() {
    return fromAddress;
  }

  @Override
  public void setFromAddress(final String fromAddress) {
    this.fromAddress = fromAddress;
  }

  @Override
  public String getSubjectPrefix() {
    return subjectPrefix;
  }

  @Override
  public void setSubjectPrefix(final String subjectPrefix) {
    this.subjectPrefix = subjectPrefix;
  }

  @Override
  public boolean isStartTlsEnabled() {
    return startTlsEnabled;
  }

  @Override
  public void setStartTlsEnabled(final boolean startTlsEnabled) {
    this.startTlsEnabled = startTlsEnabled;
  }

  @Override
  public boolean isStartTlsRequired() {
    return startTlsRequired;
  }

  @Override
  public void setStartTlsRequired(final boolean startTlsRequired) {
    this.startTlsRequired = startTlsRequired;
  }

  @Override
  public boolean isSslOnConnectEnabled() {
    return sslOnConnectEnabled;
  }

  @Override
  public void setSslOnConnectEnabled(final boolean sslOnConnectEnabled) {
    this.sslOnConnectEnabled = sslOnConnectEnabled;
  }

  @Override
  public boolean isSslCheckServerIdentityEnabled() {
    return sslCheckServerIdentityEnabled;
  }

  @Override
  public void setSslCheckServerIdentityEnabled(final boolean sslCheckServerIdentityEnabled) {
    this.sslCheckServerIdentityEnabled = sslCheckServerIdentityEnabled;
  }

  @Override
  public boolean isNexusTrustStoreEnabled() {
    return nexusTrustStoreEnabled;
  }

  @Override
  public void setNexusTrustStoreEnabled(final boolean nexusTrustStoreEnabled) {
    this.nexusTrustStoreEnabled = nexusTrustStoreEnabled;
  }
}
