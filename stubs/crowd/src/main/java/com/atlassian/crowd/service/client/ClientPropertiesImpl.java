/*
 * Stand-in for the Crowd client library (no registry serves it): client settings read from properties (application.name, application.password,
 * crowd.server.url, http.timeout).
 */
package com.atlassian.crowd.service.client;

import java.util.Properties;

public class ClientPropertiesImpl
    implements ClientProperties
{
  private static final System.Logger log = System.getLogger(ClientPropertiesImpl.class.getName());

  private String applicationName;

  private String applicationPassword;

  private String baseURL;

  private String httpTimeout;

  /**
   * Reads only four keys, and its getters cover only those four; Crowd's own ClientPropertiesImpl
   * also loads and exposes proxy, session and cookie settings.
   */
  public void updateProperties(final Properties properties) {
    applicationName = loadAndLogPropertyString(properties, "application.name");
    applicationPassword = properties.getProperty("application.password");
    baseURL = loadAndLogPropertyString(properties, "crowd.server.url");
    httpTimeout = loadAndLogPropertyString(properties, "http.timeout");
  }

  protected String loadAndLogPropertyString(final Properties properties, final String key) {
    String value = properties.getProperty(key);
    if (value == null) {
      log.log(System.Logger.Level.DEBUG, "Client property {0} not set", key);
    }
    else {
      log.log(System.Logger.Level.DEBUG, "Client property {0}: {1}", key, value);
    }
    return value;
  }

  @Override
  public String getApplicationName() {
    return applicationName;
  }

  @Override
  public String getApplicationPassword() {
    return applicationPassword;
  }

  @Override
  public String getBaseURL() {
    return baseURL;
  }

  @Override
  public String getHttpTimeout() {
    return httpTimeout;
  }
}
