/*
 * Base model for HTTP client authentication settings, holding the preemptive flag and the type
 * string shared by every variant. from() picks the concrete subclass converter by that type when
 * turning a live AuthenticationConfiguration into a model. The reverse step, toConfiguration, is
 * left to each subclass and works from a ConfigurationEncryption, while the export direction works
 * from a SecretsService.
 */
package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.config.AuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.BearerTokenAuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.NtlmAuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;

/**
 * Model for {@link AuthenticationConfiguration}.
 */
public abstract class AbstractAuthenticationConfigurationXO
{
  private boolean preemptive;

  /**
   * Discriminator string; from() dispatches on the same values ("username", "ntlm", "bearerToken")
   * read from the source configuration.
   */
  private String type;

  public boolean isPreemptive() {
    return preemptive;
  }

  public void setPreemptive(final boolean preemptive) {
    this.preemptive = preemptive;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes keeps two variants with equal flag and type from matching, and lets
    // a subclass equals cast after calling this one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AbstractAuthenticationConfigurationXO that = (AbstractAuthenticationConfigurationXO) o;
    return isPreemptive() == that.isPreemptive() && Objects.equals(getType(), that.getType());
  }

  @Override
  public int hashCode() {
    return Objects.hash(isPreemptive(), getType());
  }

  /**
   * Converts the XO to a {@link AuthenticationConfiguration}
   */
  public abstract AuthenticationConfiguration toConfiguration(final ConfigurationEncryption configurationEncryption);

  /**
   * Converts a {@link AuthenticationConfiguration} to a {@link AbstractAuthenticationConfigurationXO}
   */
  @Nullable
  public static AbstractAuthenticationConfigurationXO from(
      @Nullable final AuthenticationConfiguration authenticationConfiguration, final SecretsService secretsService)
  {
    if (authenticationConfiguration == null) {
      return null;
    }

    // Each case casts to the subclass matching the type string; a configuration whose type and
    // class disagree fails here with ClassCastException, and a null type makes the switch throw
    // NullPointerException.
    return switch (authenticationConfiguration.getType()) {
      case "username" -> UsernameAuthenticationConfigurationXO
          .from((UsernameAuthenticationConfiguration) authenticationConfiguration, secretsService);
      case "ntlm" -> NtlmAuthenticationConfigurationXO
          .from((NtlmAuthenticationConfiguration) authenticationConfiguration, secretsService);
      case "bearerToken" -> BearerTokenAuthenticationConfigurationXO
          .from((BearerTokenAuthenticationConfiguration) authenticationConfiguration, secretsService);
      // Unknown types are rejected with an exception instead of being returned as null.
      default ->
          throw new IllegalArgumentException("Unsupported authentication type: " + authenticationConfiguration.getType());
    };
  }
}
