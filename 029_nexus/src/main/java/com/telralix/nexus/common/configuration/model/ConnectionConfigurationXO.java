/*
 * Mirrors the connection settings of an HTTP client configuration as a plain mutable object with
 * six boxed fields, copied one-to-one in both directions. from builds the object from the internal
 * ConnectionConfiguration, and toConfiguration builds a new internal object back from it, so a
 * round trip keeps every value, nulls included. Equality and hashing use the same six values, so
 * two objects compare equal exactly when every setting matches.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;

/**
 * ConnectionConfigurationXO is an XO for the {@link ConnectionConfiguration}.
 * Serves as part of {@link HttpClientConfigurationXO}.
 *
 * @see HttpClientConfigurationXO
 */
public class ConnectionConfigurationXO {
  /**
   * Boxed types (Boolean, Integer) let each setting be null, meaning not set; both conversions in
   * this class pass such nulls on unchanged instead of choosing a value.
   */
  private Boolean enableCircularRedirects;

  private Boolean enableCookies;

  private Integer retries;

  /**
   * The timeout is compared through Time's own equals in equals below, so two objects with equal
   * durations match even if they hold different Time instances.
   */
  private Time timeout;

  private String userAgentSuffix;

  private Boolean useTrustStore;

  public Boolean getEnableCircularRedirects() {
    return enableCircularRedirects;
  }

  public void setEnableCircularRedirects(final Boolean enableCircularRedirects) {
    this.enableCircularRedirects = enableCircularRedirects;
  }

  public Boolean getEnableCookies() {
    return enableCookies;
  }

  public void setEnableCookies(final Boolean enableCookies) {
    this.enableCookies = enableCookies;
  }

  public Integer getRetries() {
    return retries;
  }

  public void setRetries(final Integer retries) {
    this.retries = retries;
  }

  public Time getTimeout() {
    return timeout;
  }

  public void setTimeout(final Time timeout) {
    this.timeout = timeout;
  }

  public String getUserAgentSuffix() {
    return userAgentSuffix;
  }

  public void setUserAgentSuffix(final String userAgentSuffix) {
    this.userAgentSuffix = userAgentSuffix;
  }

  public Boolean getUseTrustStore() {
    return useTrustStore;
  }

  public void setUseTrustStore(final Boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectionConfigurationXO that = (ConnectionConfigurationXO) o;
    // Objects.equals counts two nulls as equal, so an object with every setting unset equals any
    // other object with every setting unset.
    return Objects.equals(getEnableCircularRedirects(), that.getEnableCircularRedirects()) &&
        Objects.equals(getEnableCookies(), that.getEnableCookies()) &&
        Objects.equals(getRetries(), that.getRetries()) &&
        Objects.equals(getTimeout(), that.getTimeout()) &&
        Objects.equals(getUserAgentSuffix(), that.getUserAgentSuffix()) &&
        Objects.equals(getUseTrustStore(), that.getUseTrustStore());
  }

  @Override
  public int hashCode() {
    // Hashes the same six values that equals compares, so equal objects always get equal hash
    // codes.
    return Objects
        .hash(getEnableCircularRedirects(), getEnableCookies(), getRetries(), getTimeout(), getUserAgentSuffix(),
            getUseTrustStore());
  }

  /**
   * Creates an instance of {@link ConnectionConfiguration} from this {@link ConnectionConfigurationXO}
   *
   * @return connection configuration
   */
  public ConnectionConfiguration toConfiguration() {
    // Each call builds a new ConnectionConfiguration, so calling setters on this object afterwards
    // does not change a configuration already returned.
    ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
    connectionConfiguration.setEnableCircularRedirects(this.getEnableCircularRedirects());
    connectionConfiguration.setEnableCookies(this.getEnableCookies());
    connectionConfiguration.setRetries(this.getRetries());
    connectionConfiguration.setTimeout(this.getTimeout());
    connectionConfiguration.setUserAgentSuffix(this.getUserAgentSuffix());
    connectionConfiguration.setUseTrustStore(this.getUseTrustStore());
    return connectionConfiguration;
  }

  /**
   * Creates a xo instance from the internal representation.
   *
   * @param connectionConfiguration internal representation
   * @return xo representation
   */
  public static ConnectionConfigurationXO from(@Nullable ConnectionConfiguration connectionConfiguration) {
    // A null input gives a null result rather than an empty object, which is how
    // HttpClientConfigurationXO.from leaves its connection part null when the internal
    // configuration has none.
    if (connectionConfiguration == null) {
      return null;
    }
    ConnectionConfigurationXO xo = new ConnectionConfigurationXO();
    xo.setEnableCircularRedirects(connectionConfiguration.getEnableCircularRedirects());
    xo.setEnableCookies(connectionConfiguration.getEnableCookies());
    xo.setRetries(connectionConfiguration.getRetries());
    xo.setTimeout(connectionConfiguration.getTimeout());
    xo.setUserAgentSuffix(connectionConfiguration.getUserAgentSuffix());
    xo.setUseTrustStore(connectionConfiguration.getUseTrustStore());
    return xo;
  }
}
