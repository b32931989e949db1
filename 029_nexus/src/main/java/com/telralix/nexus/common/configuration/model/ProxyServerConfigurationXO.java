/*
 * Maps one proxy server (enabled flag, host, port and optional credentials) between the platform's
 * ProxyServerConfiguration and this exchange model. from copies the plain fields and hands the
 * authentication, with the SecretsService, to AbstractAuthenticationConfigurationXO.from.
 * toConfiguration copies the fields back and converts any authentication with the supplied
 * ConfigurationEncryption. ProxyConfigurationXO drives both conversions, once for the HTTP server
 * and once for the HTTPS server.
 */
package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.config.ProxyServerConfiguration;

/**
 * Data model for an http/https proxy server.
 */
public class ProxyServerConfigurationXO
{
  /**
   * Credentials sent to the proxy.
   */
  private AbstractAuthenticationConfigurationXO authenticationConfigurationXO;

  /**
   * Enable/disable the proxy.
   */
  private boolean enabled;

  /**
   * Hostname (or ip) of the proxy.
   */
  private String host;

  /**
   * Port to connect to on proxy.
   */
  private int port;

  public AbstractAuthenticationConfigurationXO getAuthenticationConfigurationXO() {
    return authenticationConfigurationXO;
  }

  public void setAuthenticationConfigurationXO(
      final AbstractAuthenticationConfigurationXO authenticationConfigurationXO)
  {
    this.authenticationConfigurationXO = authenticationConfigurationXO;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(final int port) {
    this.port = port;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ProxyServerConfigurationXO that = (ProxyServerConfigurationXO) o;
    // All four fields take part, matching the fields hashed below; a model with the same host and
    // port but different credentials is not equal.
    return isEnabled() == that.isEnabled() &&
        getPort() == that.getPort() &&
        Objects.equals(getAuthenticationConfigurationXO(), that.getAuthenticationConfigurationXO()) &&
        Objects.equals(getHost(), that.getHost());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getAuthenticationConfigurationXO(), isEnabled(), getHost(), getPort());
  }

  public ProxyServerConfiguration toConfiguration(final ConfigurationEncryption configurationEncryption) {
    ProxyServerConfiguration configuration = new ProxyServerConfiguration();

    // setAuthentication is called only when credentials are present, so a server without them
    // never has that setter invoked.
    if (getAuthenticationConfigurationXO() != null) {
      configuration.setAuthentication(getAuthenticationConfigurationXO().toConfiguration(configurationEncryption));
    }
    // Primitive fields are copied as is; a model whose setters were never called yields enabled
    // false and port 0.
    configuration.setEnabled(isEnabled());
    configuration.setHost(getHost());
    configuration.setPort(getPort());

    return configuration;
  }

  public static ProxyServerConfigurationXO from(
      @Nullable final ProxyServerConfiguration proxyServerConfiguration,
      final SecretsService secretsService)
  {
    // Returning null here lets ProxyConfigurationXO.from carry an absent HTTP or HTTPS server
    // straight through as a null field.
    if (proxyServerConfiguration == null) {
      return null;
    }
    ProxyServerConfigurationXO xo = new ProxyServerConfigurationXO();
    // The authentication is passed to AbstractAuthenticationConfigurationXO.from even when
    // getAuthentication() returns null; that method decides what such input yields.
    xo.setAuthenticationConfigurationXO(AbstractAuthenticationConfigurationXO.from(
        proxyServerConfiguration.getAuthentication(), secretsService));
    xo.setEnabled(proxyServerConfiguration.isEnabled());
    xo.setHost(proxyServerConfiguration.getHost());
    xo.setPort(proxyServerConfiguration.getPort());
    return xo;
  }
}
