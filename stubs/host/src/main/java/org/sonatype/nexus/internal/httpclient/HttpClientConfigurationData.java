/*
 * Stand-in for the host's stored HTTP client configuration.
 */
package org.sonatype.nexus.internal.httpclient;

import org.sonatype.nexus.httpclient.config.AuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.httpclient.config.ProxyConfiguration;

public class HttpClientConfigurationData
    implements HttpClientConfiguration
{
  private ConnectionConfiguration connection;

  private ProxyConfiguration proxy;

  private AuthenticationConfiguration authentication;

  private Boolean normalizeUri;

  private Boolean disableContentCompression;

  @Override
  public ConnectionConfiguration getConnection() {
    return connection;
  }

  @Override
  public void setConnection(final ConnectionConfiguration connection) {
    this.connection = connection;
  }

  @Override
  public ProxyConfiguration getProxy() {
    return proxy;
  }

  @Override
  public void setProxy(final ProxyConfiguration proxy) {
    this.proxy = proxy;
  }

  @Override
  public AuthenticationConfiguration getAuthentication() {
    return authentication;
  }

  @Override
  public void setAuthentication(final AuthenticationConfiguration authentication) {
    this.authentication = authentication;
  }

  @Override
  public Boolean getNormalizeUri() {
    return normalizeUri;
  }

  @Override
  public void setNormalizeUri(final Boolean normalizeUri) {
    this.normalizeUri = normalizeUri;
  }

  @Override
  public Boolean getDisableContentCompression() {
    return disableContentCompression;
  }

  @Override
  public void setDisableContentCompression(final Boolean disableContentCompression) {
    this.disableContentCompression = disableContentCompression;
  }

  @Override
  public HttpClientConfiguration copy() {
    HttpClientConfigurationData copy = new HttpClientConfigurationData();
    copy.connection = connection;
    copy.proxy = proxy;
    copy.authentication = authentication;
    copy.normalizeUri = normalizeUri;
    copy.disableContentCompression = disableContentCompression;
    return copy;
  }
}
