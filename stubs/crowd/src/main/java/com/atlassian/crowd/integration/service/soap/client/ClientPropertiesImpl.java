/*
 * Stand-in for the Crowd SOAP client (no registry serves it): client settings read from the keys of
 * a crowd.properties file (crowd.server.url, application.name, application.password,
 * http.timeout, http.proxy.host, http.proxy.port).
 */
package com.atlassian.crowd.integration.service.soap.client;

import java.util.Properties;

public class ClientPropertiesImpl
    implements ClientProperties
{
  private final Properties properties;

  public ClientPropertiesImpl(final Properties properties) {
    this.properties = properties;
  }

  @Override
  public String getBaseURL() {
    String url = properties.getProperty("crowd.server.url");
    return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  @Override
  public String getApplicationName() {
    return properties.getProperty("application.name");
  }

  @Override
  public String getApplicationPassword() {
    return properties.getProperty("application.password");
  }

  @Override
  public int getHttpTimeout() {
    return Integer.parseInt(properties.getProperty("http.timeout", "0"));
  }

  @Override
  public String getHttpProxyHost() {
    return properties.getProperty("http.proxy.host");
  }

  @Override
  public int getHttpProxyPort() {
    return Integer.parseInt(properties.getProperty("http.proxy.port", "0"));
  }
}
