/*
 * Holds NTLM authentication settings (domain, host, username and an encrypted password) as one
 * kind of authentication XO. from fills it from an internal NtlmAuthenticationConfiguration. It
 * turns the stored secret into exported encrypted text and also copies the inherited preemptive
 * flag and type. toConfiguration builds a new internal object and turns the text back into a
 * secret, tagged with the HTTP client type id. Equality and hashing extend the base class's
 * results with the four NTLM fields.
 */
package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.config.AuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.NtlmAuthenticationConfiguration;

/**
 * NtlmAuthenticationConfigurationXO is an specific XO for the {@link NtlmAuthenticationConfiguration}. Serves as part
 * of {@link AbstractAuthenticationConfigurationXO}
 *
 * @see AbstractAuthenticationConfigurationXO
 * @see NtlmAuthenticationConfiguration
 */
public class NtlmAuthenticationConfigurationXO extends AbstractAuthenticationConfigurationXO
{

  private String domain;

  private String host;

  /**
   * Encrypted text produced by exportEncrypted in from; null means no password, and
   * toConfiguration then leaves the password unset.
   */
  private String encryptedPassword;

  private String username;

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

  public String getEncryptedPassword() {
    return encryptedPassword;
  }

  public void setEncryptedPassword(final String encryptedPassword) {
    this.encryptedPassword = encryptedPassword;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  @Override
  public boolean equals(final Object o) {
    // The cast below is reached only when the base class's equals has returned true, so it is
    // valid only while that method returns false for null and for objects of other classes.
    if (!super.equals(o)) {
      return false;
    }
    NtlmAuthenticationConfigurationXO that = (NtlmAuthenticationConfigurationXO) o;
    return Objects.equals(getDomain(), that.getDomain()) &&
        Objects.equals(getHost(), that.getHost()) &&
        Objects.equals(getEncryptedPassword(), that.getEncryptedPassword()) &&
        Objects.equals(getUsername(), that.getUsername());
  }

  @Override
  public int hashCode() {
    // Mixes the base class's hash with the same four fields that equals compares here.
    return Objects.hash(super.hashCode(), getDomain(), getHost(), getEncryptedPassword(), getUsername());
  }

  /**
   * Creates an instance of {@link org.sonatype.nexus.httpclient.config.NtlmAuthenticationConfiguration} from this {@link NtlmAuthenticationConfigurationXO}
   *
   * @param configurationEncryption encryption
   * @return ntlm authentication configuration
   */
  @Override
  public AuthenticationConfiguration toConfiguration(final ConfigurationEncryption configurationEncryption) {
    NtlmAuthenticationConfiguration configuration = new NtlmAuthenticationConfiguration();
    configuration.setDomain(this.getDomain());
    configuration.setHost(this.getHost());
    // A non-null password is turned into a secret with HttpClientConfigurationXO.TYPE_ID, the same
    // id the enclosing HTTP client configuration reports.
    if (this.getEncryptedPassword() != null) {
      configuration.setPassword(
          configurationEncryption.encryptedToSecret(HttpClientConfigurationXO.TYPE_ID, this.getEncryptedPassword()));
    }
    // isPreemptive comes from the base class; the type that from copies is not written here.
    configuration.setPreemptive(this.isPreemptive());
    configuration.setUsername(this.getUsername());
    return configuration;
  }

  /**
   * Creates a xo instance from the internal representation.
   *
   * @param ntlmAuthenticationConfiguration internal representation
   * @param secretsService     used for encryption
   * @return xo representation
   */
  public static NtlmAuthenticationConfigurationXO from(
      @Nullable final NtlmAuthenticationConfiguration ntlmAuthenticationConfiguration,
      final SecretsService secretsService)
  {
    // A null input gives a null result rather than an empty NTLM object.
    if (ntlmAuthenticationConfiguration == null) {
      return null;
    }
    NtlmAuthenticationConfigurationXO xo = new NtlmAuthenticationConfigurationXO();
    xo.setDomain(ntlmAuthenticationConfiguration.getDomain());
    xo.setHost(ntlmAuthenticationConfiguration.getHost());
    if (ntlmAuthenticationConfiguration.getPassword() != null) {
      xo.setEncryptedPassword(secretsService.exportEncrypted(ntlmAuthenticationConfiguration.getPassword().getId()));
    }
    // The inherited preemptive and type fields are filled as well, so they take part in the base
    // class's equality along with the NTLM fields.
    xo.setPreemptive(ntlmAuthenticationConfiguration.isPreemptive());
    xo.setType(ntlmAuthenticationConfiguration.getType());
    xo.setUsername(ntlmAuthenticationConfiguration.getUsername());
    return xo;
  }
}
