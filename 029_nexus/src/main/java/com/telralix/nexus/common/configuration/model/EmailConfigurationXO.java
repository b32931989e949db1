/*
 * Carries mail server settings as a mutable object whose password is held only as exported
 * encrypted text. from reads an internal EmailConfiguration and turns its stored secret into that
 * text through SecretsService.exportEncrypted, while toConfiguration builds a new
 * EmailConfigurationData and turns the text back into a secret through ConfigurationEncryption,
 * passing the "email" type id. Every other field is copied one-to-one. getConfigurationTypeId
 * reports the same id, and equals and hashCode cover all twelve fields, including the encrypted
 * password text.
 */
package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.email.EmailConfiguration;
import org.sonatype.nexus.internal.email.EmailConfigurationData;

/**
 * EmailConfigurationXO is an XO for the {@link EmailConfiguration}.
 *
 * @see EmailConfiguration
 */
public class EmailConfigurationXO implements ConfigurationXO
{
  /**
   * The primitive booleans and the int port default to false and 0 on a new object, so a field
   * never set is converted as false or port 0, not as unset.
   */
  private boolean enabled;

  private String fromAddress;

  private String host;

  private boolean nexusTrustStoreEnabled;

  /**
   * Holds the password as the encrypted text that from produces; null means there is no password,
   * and both conversions then skip the password step.
   */
  private String encryptedPassword;

  private int port;

  private String subjectPrefix;

  private boolean startTlsEnabled;

  private boolean startTlsRequired;

  private boolean sslOnConnectEnabled;

  private boolean sslCheckServerIdentityEnabled;

  private String username;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public String getFromAddress() {
    return fromAddress;
  }

  public void setFromAddress(final String fromAddress) {
    this.fromAddress = fromAddress;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  public boolean isNexusTrustStoreEnabled() {
    return nexusTrustStoreEnabled;
  }

  public void setNexusTrustStoreEnabled(final boolean nexusTrustStoreEnabled) {
    this.nexusTrustStoreEnabled = nexusTrustStoreEnabled;
  }

  public String getEncryptedPassword() {
    return encryptedPassword;
  }

  public void setEncryptedPassword(final String encryptedPassword) {
    this.encryptedPassword = encryptedPassword;
  }

  public int getPort() {
    return port;
  }

  public void setPort(final int port) {
    this.port = port;
  }

  public String getSubjectPrefix() {
    return subjectPrefix;
  }

  public void setSubjectPrefix(final String subjectPrefix) {
    this.subjectPrefix = subjectPrefix;
  }

  public boolean isStartTlsEnabled() {
    return startTlsEnabled;
  }

  public void setStartTlsEnabled(final boolean startTlsEnabled) {
    this.startTlsEnabled = startTlsEnabled;
  }

  public boolean isStartTlsRequired() {
    return startTlsRequired;
  }

  public void setStartTlsRequired(final boolean startTlsRequired) {
    this.startTlsRequired = startTlsRequired;
  }

  public boolean isSslOnConnectEnabled() {
    return sslOnConnectEnabled;
  }

  public void setSslOnConnectEnabled(final boolean sslOnConnectEnabled) {
    this.sslOnConnectEnabled = sslOnConnectEnabled;
  }

  public boolean isSslCheckServerIdentityEnabled() {
    return sslCheckServerIdentityEnabled;
  }

  public void setSslCheckServerIdentityEnabled(final boolean sslCheckServerIdentityEnabled) {
    this.sslCheckServerIdentityEnabled = sslCheckServerIdentityEnabled;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EmailConfigurationXO that = (EmailConfigurationXO) o;
    // Primitive fields are compared with == and the string fields with Objects.equals, so two null
    // strings count as equal.
    return isEnabled() == that.isEnabled() &&
        isNexusTrustStoreEnabled() == that.isNexusTrustStoreEnabled() &&
        getPort() == that.getPort() &&
        isStartTlsEnabled() == that.isStartTlsEnabled() &&
        isStartTlsRequired() == that.isStartTlsRequired() &&
        isSslOnConnectEnabled() == that.isSslOnConnectEnabled() &&
        isSslCheckServerIdentityEnabled() == that.isSslCheckServerIdentityEnabled() &&
        Objects.equals(getFromAddress(), that.getFromAddress()) &&
        Objects.equals(getHost(), that.getHost()) &&
        Objects.equals(getEncryptedPassword(), that.getEncryptedPassword()) &&
        Objects.equals(getSubjectPrefix(), that.getSubjectPrefix()) &&
        Objects.equals(getUsername(), that.getUsername());
  }

  @Override
  public int hashCode() {
    // Hashes the same twelve values that equals compares, keeping equal objects at equal hash
    // codes.
    return Objects
        .hash(isEnabled(), getFromAddress(), getHost(), isNexusTrustStoreEnabled(), getEncryptedPassword(), getPort(),
            getSubjectPrefix(), isStartTlsEnabled(), isStartTlsRequired(), isSslOnConnectEnabled(),
            isSslCheckServerIdentityEnabled(), getUsername());
  }

  /**
   * Returned by getConfigurationTypeId and also passed as the first argument of encryptedToSecret
   * in toConfiguration, so changing it changes both how this configuration is identified and how
   * its password secret is created.
   */
  public static final String TYPE_ID = "email";

  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Creates an instance of {@link EmailConfiguration} from this {@link EmailConfigurationXO}
   *
   * @param configurationEncryption encryption
   * @return email configuration
   */
  public EmailConfiguration toConfiguration(final ConfigurationEncryption configurationEncryption) {
    // A fresh EmailConfigurationData is built on each call, and the caller owns the result.
    EmailConfiguration emailConfiguration = new EmailConfigurationData();
    emailConfiguration.setEnabled(this.isEnabled());
    emailConfiguration.setHost(this.getHost());
    emailConfiguration.setFromAddress(this.getFromAddress());
    emailConfiguration.setNexusTrustStoreEnabled(this.isNexusTrustStoreEnabled());
    // With no encrypted password the password setter is never called; otherwise the text is turned
    // into a secret together with TYPE_ID before it is stored.
    if (this.getEncryptedPassword() != null) {
      emailConfiguration.setPassword(
          configurationEncryption.encryptedToSecret(TYPE_ID, this.getEncryptedPassword()));
    }
    emailConfiguration.setPort(this.getPort());
    emailConfiguration.setSslCheckServerIdentityEnabled(this.isSslCheckServerIdentityEnabled());
    emailConfiguration.setSslOnConnectEnabled(this.isSslOnConnectEnabled());
    emailConfiguration.setStartTlsEnabled(this.isStartTlsEnabled());
    emailConfiguration.setStartTlsRequired(this.isStartTlsRequired());
    emailConfiguration.setSubjectPrefix(this.getSubjectPrefix());
    emailConfiguration.setUsername(this.getUsername());
    return emailConfiguration;
  }

  /**
   * Creates a xo instance from the internal representation.
   *
   * @param configuration   internal representation
   * @param secretsService used for encryption
   * @return xo representation
   */
  public static EmailConfigurationXO from(final EmailConfiguration configuration,
                                          final SecretsService secretsService) {
    // configuration must not be null: this method has no null check, so a null argument fails at
    // the first getter with a NullPointerException.
    EmailConfigurationXO xo = new EmailConfigurationXO();
    xo.setEnabled(configuration.isEnabled());
    xo.setFromAddress(configuration.getFromAddress());
    xo.setHost(configuration.getHost());
    xo.setNexusTrustStoreEnabled(configuration.isNexusTrustStoreEnabled());
    // Only the secret's id is handed to exportEncrypted, and the returned text is what
    // toConfiguration later turns back into a secret; a null password leaves encryptedPassword
    // null.
    if (configuration.getPassword() != null) {
      xo.setEncryptedPassword(secretsService.exportEncrypted(configuration.getPassword().getId()));
    }
    xo.setPort(configuration.getPort());
    xo.setSslCheckServerIdentityEnabled(configuration.isSslCheckServerIdentityEnabled());
    xo.setSslOnConnectEnabled(configuration.isSslOnConnectEnabled());
    xo.setStartTlsEnabled(configuration.isStartTlsEnabled());
    xo.setStartTlsRequired(configuration.isStartTlsRequired());
    xo.setSubjectPrefix(configuration.getSubjectPrefix());
    xo.setUsername(configuration.getUsername());
    return xo;
  }
}
