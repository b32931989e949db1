/*
 * Represents username-and-password HTTP client authentication in a form that holds the password
 * only as an encrypted string. from exports the password secret by its id through
 * SecretsService.exportEncrypted and copies the preemptive flag, type and username.
 * toConfiguration rebuilds a UsernameAuthenticationConfiguration and turns the encrypted string
 * back into a secret through ConfigurationEncryption, passing httpclient. A null password stays
 * null in both directions.
 */
package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.config.AuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;

public class UsernameAuthenticationConfigurationXO
        extends AbstractAuthenticationConfigurationXO
{
  private String encryptedPassword;

  private String username;

  // Getters / Setters

  public String getEncryptedPassword() {
    return encryptedPassword;
  }

  public void setEncryptedPassword(String encryptedPassword) {
    this.encryptedPassword = encryptedPassword;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  // equals / hashCode

  @Override
  public boolean equals(final Object o) {
    // o is cast only after super.equals has returned true, and the fields added here are then
    // compared on top of the superclass's.
    if (!super.equals(o)) {
      return false;
    }
    final UsernameAuthenticationConfigurationXO that = (UsernameAuthenticationConfigurationXO) o;
    return Objects.equals(getEncryptedPassword(), that.getEncryptedPassword()) &&
            Objects.equals(getUsername(), that.getUsername());
  }

  @Override
  public int hashCode() {
    // Folds in the superclass hash so that it stays consistent with equals.
    return Objects.hash(super.hashCode(), getEncryptedPassword(), getUsername());
  }

  @Override
  public AuthenticationConfiguration toConfiguration(final ConfigurationEncryption configurationEncryption) {
    final UsernameAuthenticationConfiguration configuration = new UsernameAuthenticationConfiguration();

    configuration.setPreemptive(isPreemptive());
    configuration.setUsername(getUsername());

    // Only a present encrypted string becomes a secret. Otherwise setPassword is never called.
    if (getEncryptedPassword() != null) {
      configuration.setPassword(configurationEncryption.encryptedToSecret("httpclient", getEncryptedPassword()));
    }

    return configuration;
  }

  public static UsernameAuthenticationConfigurationXO from(
          @Nullable final UsernameAuthenticationConfiguration usernameAuthenticationConfiguration,
          final SecretsService secretsService)
  {
    if (usernameAuthenticationConfiguration == null) {
      return null;
    }

    UsernameAuthenticationConfigurationXO xo = new UsernameAuthenticationConfigurationXO();
    // A missing password leaves the encrypted password null. toConfiguration likewise accepts a
    // missing password.
    if (usernameAuthenticationConfiguration.getPassword() != null) {
      // Only the secret's id is used, and SecretsService exports the encrypted form for it.
      xo.setEncryptedPassword(secretsService.exportEncrypted(usernameAuthenticationConfiguration.getPassword().getId()));
    }
    xo.setPreemptive(usernameAuthenticationConfiguration.isPreemptive());
    // The type is copied from the source rather than fixed here.
    xo.setType(usernameAuthenticationConfiguration.getType());
    xo.setUsername(usernameAuthenticationConfiguration.getUsername());

    return xo;
  }
}
