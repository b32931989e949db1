/*
 * Bearer-token variant of the authentication model, holding the token only as encrypted text.
 * from() asks the SecretsService to export the live configuration's secret by its id as encrypted
 * text, and toConfiguration() turns that text back into a Secret through ConfigurationEncryption
 * under the "httpclient" namespace. The preemptive flag is copied in both directions.
 */
package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.config.BearerTokenAuthenticationConfiguration;

/**
 * Model for {@link BearerTokenAuthenticationConfiguration}
 */
public class BearerTokenAuthenticationConfigurationXO
    extends AbstractAuthenticationConfigurationXO
{
  /**
   * Holds the encrypted text that from() obtains from SecretsService.exportEncrypted.
   */
  private String encryptedBearerToken;

  public String getEncryptedBearerToken() {
    return encryptedBearerToken;
  }

  public void setEncryptedBearerToken(final String encryptedBearerToken) {
    this.encryptedBearerToken = encryptedBearerToken;
  }

  @Override
  public boolean equals(final Object o) {
    // super.equals already returns false for null or another class, so the cast below cannot
    // throw.
    if (!super.equals(o)) {
      return false;
    }
    BearerTokenAuthenticationConfigurationXO that = (BearerTokenAuthenticationConfigurationXO) o;
    return Objects.equals(getEncryptedBearerToken(), that.getEncryptedBearerToken());
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), getEncryptedBearerToken());
  }

  @Override
  public BearerTokenAuthenticationConfiguration toConfiguration(final ConfigurationEncryption configurationEncryption) {

    BearerTokenAuthenticationConfiguration configuration = new BearerTokenAuthenticationConfiguration();

    // A null token leaves the configuration's bearer token unset instead of passing null to
    // encryptedToSecret.
    if (getEncryptedBearerToken() != null) {
      Secret bearerToken = configurationEncryption.encryptedToSecret("httpclient",
          getEncryptedBearerToken());
      configuration.setBearerToken(bearerToken);
    }

    // The type field is not copied here; only preemptive is carried onto the new configuration.
    configuration.setPreemptive(this.isPreemptive());

    return configuration;
  }

  /**
   * Converts a {@link BearerTokenAuthenticationConfiguration} to a {@link BearerTokenAuthenticationConfigurationXO}
   */
  @Nullable
  public static BearerTokenAuthenticationConfigurationXO from(
      @Nullable final BearerTokenAuthenticationConfiguration bearerTokenAuthenticationConfiguration,
      final SecretsService secretsService)
  {
    if (bearerTokenAuthenticationConfiguration == null) {
      return null;
    }

    BearerTokenAuthenticationConfigurationXO xo = new BearerTokenAuthenticationConfigurationXO();

    String encryptedValue = secretsService.exportEncrypted(bearerTokenAuthenticationConfiguration.getSecret().getId());

    xo.setEncryptedBearerToken(encryptedValue);

    xo.setPreemptive(bearerTokenAuthenticationConfiguration.isPreemptive());
    // When reached through the base class's from(), this type is "bearerToken", the value that
    // selected this converter.
    xo.setType(bearerTokenAuthenticationConfiguration.getType());

    return xo;
  }
}
