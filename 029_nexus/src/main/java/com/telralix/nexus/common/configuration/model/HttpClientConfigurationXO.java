/*
 * Mirrors a whole HTTP client configuration as a tree of XOs: an authentication part, a connection
 * part and a proxy part, plus two boxed flags. from walks the internal configuration and delegates
 * each part to that part's own from, passing the SecretsService to the parts that can hold
 * passwords. toConfiguration walks back the other way and hands ConfigurationEncryption down to
 * authentication and proxy. A null part is skipped in the outward direction. Equality and hashing
 * go through the parts' own equals and hashCode, so a change to any nested value makes two objects
 * unequal.
 */
package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.internal.httpclient.HttpClientConfigurationData;

/**
 * HttpClientConfigurationXO is an XO for the {@link HttpClientConfiguration}.
 *
 * @see HttpClientConfiguration
 */
public class HttpClientConfigurationXO implements ConfigurationXO
{
  /**
   * Declared as the abstract base type so it can hold any authentication kind, such as
   * NtlmAuthenticationConfigurationXO; toConfiguration calls the subclass's own conversion.
   */
  private AbstractAuthenticationConfigurationXO authenticationConfigurationXO;

  private ConnectionConfigurationXO connectionConfigurationXO;

  /**
   * Boxed flags stay null when not set, and both conversions pass a null on unchanged.
   */
  private Boolean disableContentCompression;

  private Boolean normalizeUri;

  private ProxyConfigurationXO proxyConfigurationXO;

  public AbstractAuthenticationConfigurationXO getAuthenticationConfigurationXO() {
    return authenticationConfigurationXO;
  }

  public void setAuthenticationConfigurationXO(
      final AbstractAuthenticationConfigurationXO authenticationConfigurationXO)
  {
    this.authenticationConfigurationXO = authenticationConfigurationXO;
  }

  public ConnectionConfigurationXO getConnectionConfigurationXO() {
    return connectionConfigurationXO;
  }

  public void setConnectionConfigurationXO(final ConnectionConfigurationXO connectionConfigurationXO) {
    this.connectionConfigurationXO = connectionConfigurationXO;
  }

  public Boolean getDisableContentCompression() {
    return disableContentCompression;
  }

  public void setDisableContentCompression(final Boolean disableContentCompression) {
    this.disableContentCompression = disableContentCompression;
  }

  public Boolean getNormalizeUri() {
    return normalizeUri;
  }

  public void setNormalizeUri(final Boolean normalizeUri) {
    this.normalizeUri = normalizeUri;
  }

  public ProxyConfigurationXO getProxyConfigurationXO() {
    return proxyConfigurationXO;
  }

  public void setProxyConfigurationXO(final ProxyConfigurationXO proxyConfigurationXO) {
    this.proxyConfigurationXO = proxyConfigurationXO;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HttpClientConfigurationXO that = (HttpClientConfigurationXO) o;
    // Nested XOs are compared through their own equals, so two objects are equal only when every
    // nested setting matches as well.
    return Objects.equals(getAuthenticationConfigurationXO(), that.getAuthenticationConfigurationXO()) &&
        Objects.equals(getConnectionConfigurationXO(), that.getConnectionConfigurationXO()) &&
        Objects.equals(getDisableContentCompression(), that.getDisableContentCompression()) &&
        Objects.equals(getNormalizeUri(), that.getNormalizeUri()) &&
        Objects.equals(getProxyConfigurationXO(), that.getProxyConfigurationXO());
  }

  @Override
  public int hashCode() {
    return Objects
        .hash(getAuthenticationConfigurationXO(), getConnectionConfigurationXO(), getDisableContentCompression(),
            getNormalizeUri(), getProxyConfigurationXO());
  }

  /**
   * Creates an instance of {@link HttpClientConfiguration} from this {@link HttpClientConfigurationXO}
   *
   * @param configurationEncryption encryption
   * @return http client configuration
   */
  public HttpClientConfiguration toConfiguration(final ConfigurationEncryption configurationEncryption) {
    HttpClientConfiguration httpClientConfiguration = new HttpClientConfigurationData();
    // Each part is converted only when present; for a null part the matching setter on the new
    // HttpClientConfigurationData is never called.
    if (this.getAuthenticationConfigurationXO() != null) {
      httpClientConfiguration
          .setAuthentication(authenticationConfigurationXO.toConfiguration(configurationEncryption));
    }
    if (this.getConnectionConfigurationXO() != null) {
      // Connection settings hold no password, so this conversion takes no ConfigurationEncryption.
      httpClientConfiguration.setConnection(connectionConfigurationXO.toConfiguration());
    }
    if (this.getProxyConfigurationXO() != null) {
      httpClientConfiguration
          .setProxy(proxyConfigurationXO.toConfiguration(configurationEncryption));
    }
    // Unlike the nested parts, the two flags are always copied, even when null.
    httpClientConfiguration.setNormalizeUri(normalizeUri);
    httpClientConfiguration.setDisableContentCompression(disableContentCompression);
    return httpClientConfiguration;
  }

  /**
   * Creates a xo instance from the internal representation.
   *
   * @param httpClientConfiguration internal representation
   * @param secretsService     used for encryption
   * @return xo representation
   */
  public static HttpClientConfigurationXO from(final HttpClientConfiguration httpClientConfiguration,
                                               final SecretsService secretsService)
  {
    // A null input gives a null result, so a caller with no stored configuration gets no XO.
    if (httpClientConfiguration == null) {
      return null;
    }
    HttpClientConfigurationXO xo = new HttpClientConfigurationXO();
    // Each nested from receives a part that may be null; ConnectionConfigurationXO.from returns
    // null for null input, which keeps that part absent in the XO.
    xo.setAuthenticationConfigurationXO(
        AbstractAuthenticationConfigurationXO.from(httpClientConfiguration.getAuthentication(), secretsService));
    xo.setConnectionConfigurationXO(ConnectionConfigurationXO.from(httpClientConfiguration.getConnection()));
    xo.setProxyConfigurationXO(ProxyConfigurationXO.from(httpClientConfiguration.getProxy(), secretsService));
    xo.setDisableContentCompression(httpClientConfiguration.getDisableContentCompression());
    xo.setNormalizeUri(httpClientConfiguration.getNormalizeUri());
    return xo;
  }

  /**
   * Returned by getConfigurationTypeId; NtlmAuthenticationConfigurationXO also passes it to
   * encryptedToSecret, so NTLM passwords are converted with this id rather than one of their own.
   */
  public static final String TYPE_ID = "httpclient";

  public String getConfigurationTypeId() {
    return TYPE_ID;
  }
}
