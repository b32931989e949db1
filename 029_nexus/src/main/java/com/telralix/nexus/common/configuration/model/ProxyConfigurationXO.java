/*
 * Carries the HTTP and HTTPS proxy settings plus the non-proxy host list between the platform's
 * ProxyConfiguration and this exchange model. from builds the model from a configuration and
 * passes each proxy server, with the SecretsService, to ProxyServerConfigurationXO.from.
 * toConfiguration rebuilds a ProxyConfiguration and passes each non-null server, with the
 * ConfigurationEncryption, to that server's own toConfiguration. Equality and hashing cover both
 * servers and the contents of the host array, so two models loaded separately with the same values
 * compare equal.
 */
package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.config.ProxyConfiguration;

/**
 * Data model for http/https proxy configuration.
 */
public class ProxyConfigurationXO
{
  /**
   * Proxy to user for http requests
   */
  private ProxyServerConfigurationXO httpProxyServerConfigurationXO;

  /**
   * Proxy to user for https requests
   */
  private ProxyServerConfigurationXO httpsProxyServerConfigurationXO;

  /**
   * List of hosts that should not use a proxy.
   */
  private String[] nonProxyHosts;

  public ProxyServerConfigurationXO getHttpProxyServerConfigurationXO() {
    return httpProxyServerConfigurationXO;
  }

  public void setHttpProxyServerConfigurationXO(final ProxyServerConfigurationXO httpProxyServerConfigurationXO) {
    this.httpProxyServerConfigurationXO = httpProxyServerConfigurationXO;
  }

  public ProxyServerConfigurationXO getHttpsProxyServerConfigurationXO() {
    return httpsProxyServerConfigurationXO;
  }

  public void setHttpsProxyServerConfigurationXO(final ProxyServerConfigurationXO httpsProxyServerConfigurationXO) {
    this.httpsProxyServerConfigurationXO = httpsProxyServerConfigurationXO;
  }

  public String[] getNonProxyHosts() {
    return nonProxyHosts;
  }

  public void setNonProxyHosts(final String[] nonProxyHosts) {
    this.nonProxyHosts = nonProxyHosts;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ProxyConfigurationXO that = (ProxyConfigurationXO) o;
    // deepEquals compares the host arrays element by element, whereas plain equals would compare
    // array identity, so two models each holding their own {"localhost"} array would differ.
    return Objects.equals(getHttpProxyServerConfigurationXO(), that.getHttpProxyServerConfigurationXO()) &&
        Objects.equals(getHttpsProxyServerConfigurationXO(), that.getHttpsProxyServerConfigurationXO()) &&
        Objects.deepEquals(getNonProxyHosts(), that.getNonProxyHosts());
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode hashes the host array by content to match the deepEquals in equals; passing
    // the array itself to Objects.hash would hash its identity and break the equals/hashCode
    // contract.
    return Objects
        .hash(getHttpProxyServerConfigurationXO(), getHttpsProxyServerConfigurationXO(),
            Arrays.hashCode(getNonProxyHosts()));
  }

  public ProxyConfiguration toConfiguration(final ConfigurationEncryption configurationEncryption) {
    ProxyConfiguration configuration = new ProxyConfiguration();

    // A null server is skipped and left unset on the result, which mirrors from, where
    // ProxyServerConfigurationXO.from returns null for a missing server.
    if (getHttpProxyServerConfigurationXO() != null) {
      configuration.setHttp(getHttpProxyServerConfigurationXO().toConfiguration(configurationEncryption));
    }
    if (getHttpsProxyServerConfigurationXO() != null) {
      configuration.setHttps(getHttpsProxyServerConfigurationXO().toConfiguration(configurationEncryption));
    }
    configuration.setNonProxyHosts(getNonProxyHosts());

    return configuration;
  }

  public static ProxyConfigurationXO from(
      @Nullable final ProxyConfiguration proxyConfiguration,
      final SecretsService secretsService)
  {
    // Null in gives null out, so callers must check the result before using it.
    if (proxyConfiguration == null) {
      return null;
    }
    ProxyConfigurationXO xo = new ProxyConfigurationXO();
    xo.setHttpProxyServerConfigurationXO(
        ProxyServerConfigurationXO.from(proxyConfiguration.getHttp(), secretsService));
    xo.setHttpsProxyServerConfigurationXO(
        ProxyServerConfigurationXO.from(proxyConfiguration.getHttps(), secretsService));
    xo.setNonProxyHosts(proxyConfiguration.getNonProxyHosts());
    return xo;
  }
}
