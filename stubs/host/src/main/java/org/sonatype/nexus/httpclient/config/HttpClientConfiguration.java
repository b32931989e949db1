/*
 * Stand-in for the host's HTTP client API: the instance-wide settings of outbound HTTP.
 */
package org.sonatype.nexus.httpclient.config;

public interface HttpClientConfiguration
{
  ConnectionConfiguration getConnection();

  void setConnection(ConnectionConfiguration connection);

  ProxyConfiguration getProxy();

  void setProxy(ProxyConfiguration proxy);

  AuthenticationConfiguration getAuthentication();

  void setAuthentication(AuthenticationConfiguration authentication);

  Boolean getNormalizeUri();

  void setNormalizeUri(Boolean normalizeUri);

  Boolean getDisableContentCompression();

  void setDisableContentCompression(Boolean disableContentCompression);

  /**
   * A copy of this configuration (its parts are shared).
   */
  HttpClientConfiguration copy();
}
