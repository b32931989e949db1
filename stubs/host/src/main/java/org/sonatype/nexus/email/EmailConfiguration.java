/*
 * Stand-in for the host's e-mail API: the SMTP settings; the password is a stored secret.
 */
package org.sonatype.nexus.email;

import org.sonatype.nexus.crypto.secrets.Secret;

public interface EmailConfiguration
{
  boolean isEnabled();

  void setEnabled(boolean enabled);

  String getHost();

  void setHost(String host);

  int getPort();

  void setPort(int port);

  String getUsername();

  void setUsername(String username);

  Secret getPassword();

  void setPassword(Secret password);

  String getFromAddress();

  void setFromAddress(String fromAddress);

  String getSubjectPrefix();

  void setSubjectPrefix(String subjectPrefix);

  boolean isStartTlsEnabled();

  void setStartTlsEnabled(boolean startTlsEnabled);

  boolean isStartTlsRequired();

  void setStartTlsRequired(boolean startTlsRequired);

  boolean isSslOnConnectEnabled();

  void setSslOnConnectEnabled(boolean sslOnConnectEnabled);

  boolean isSslCheckServerIdentityEnabled();

  void setSslCheckServerIdentityEnabled(boolean sslCheckServerIdentityEnabled);

  boolean isNexusTrustStoreEnabled();

  void setNexusTrustStoreEnabled(boolean nexusTrustStoreEnabled);
}
