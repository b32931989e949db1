/*
 * Mutable holder for HTTP client settings: connection timeout and retry count, an extra query
 * string, a user-agent customization string, two parallel sets of proxy settings for HTTP and
 * HTTPS (host, port, credentials, NTLM host and domain), and a list of hosts that bypass the
 * proxy. Every accessor reads or writes its field directly, without validation or defaults.
 */
package com.telralix.nexus.migration.config;

public class HttpXO
{
  /**
   * Boxed Integer, like the other numeric fields here, so a value that was never set reads back as
   * null rather than 0.
   */
  private Integer connectionTimeout;

  private Integer connectionRetries;

  private String queryString;

  private String userAgentCustomizationString;

  /**
   * First field of the HTTP proxy group; the HTTPS group below repeats the same six settings for
   * secure connections.
   */
  private String httpProxyHost;

  private Integer httpProxyPort;

  private String httpProxyUsername;

  /**
   * The setter stores whatever string it is given, and the getter returns that same string.
   */
  private String httpProxyPassword;

  private String httpProxyNtlmHost;

  private String httpProxyNtlmDomain;

  /**
   * Settings here are independent of the HTTP proxy fields; setting one group does not fill the
   * other.
   */
  private String httpsProxyHost;

  private Integer httpsProxyPort;

  private String httpsProxyUsername;

  private String httpsProxyPassword;

  private String httpsProxyNtlmHost;

  private String httpsProxyNtlmDomain;

  /**
   * Stays null until `setNonProxyHosts` is called.
   */
  private String[] nonProxyHosts;

  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(final Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public Integer getConnectionRetries() {
    return connectionRetries;
  }

  public void setConnectionRetries(final Integer connectionRetries) {
    this.connectionRetries = connectionRetries;
  }

  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(final String queryString) {
    this.queryString = queryString;
  }

  public String getUserAgentCustomizationString() {
    return userAgentCustomizationString;
  }

  public void setUserAgentCustomizationString(final String userAgentCustomizationString) {
    this.userAgentCustomizationString = userAgentCustomizationString;
  }

  public String getHttpProxyHost() {
    return httpProxyHost;
  }

  public void setHttpProxyHost(final String httpProxyHost) {
    this.httpProxyHost = httpProxyHost;
  }

  public Integer getHttpProxyPort() {
    return httpProxyPort;
  }

  public void setHttpProxyPort(final Integer httpProxyPort) {
    this.httpProxyPort = httpProxyPort;
  }

  public String getHttpProxyUsername() {
    return httpProxyUsername;
  }

  public void setHttpProxyUsername(final String httpProxyUsername) {
    this.httpProxyUsername = httpProxyUsername;
  }

  public String getHttpProxyPassword() {
    return httpProxyPassword;
  }

  public void setHttpProxyPassword(final String httpProxyPassword) {
    this.httpProxyPassword = httpProxyPassword;
  }

  public String getHttpProxyNtlmHost() {
    return httpProxyNtlmHost;
  }

  public void setHttpProxyNtlmHost(final String httpProxyNtlmHost) {
    this.httpProxyNtlmHost = httpProxyNtlmHost;
  }

  public String getHttpProxyNtlmDomain() {
    return httpProxyNtlmDomain;
  }

  public void setHttpProxyNtlmDomain(final String httpProxyNtlmDomain) {
    this.httpProxyNtlmDomain = httpProxyNtlmDomain;
  }

  public String getHttpsProxyHost() {
    return httpsProxyHost;
  }

  public void setHttpsProxyHost(final String httpsProxyHost) {
    this.httpsProxyHost = httpsProxyHost;
  }

  public Integer getHttpsProxyPort() {
    return httpsProxyPort;
  }

  public void setHttpsProxyPort(final Integer httpsProxyPort) {
    this.httpsProxyPort = httpsProxyPort;
  }

  public String getHttpsProxyUsername() {
    return httpsProxyUsername;
  }

  public void setHttpsProxyUsername(final String httpsProxyUsername) {
    this.httpsProxyUsername = httpsProxyUsername;
  }

  public String getHttpsProxyPassword() {
    return httpsProxyPassword;
  }

  public void setHttpsProxyPassword(final String httpsProxyPassword) {
    this.httpsProxyPassword = httpsProxyPassword;
  }

  public String getHttpsProxyNtlmHost() {
    return httpsProxyNtlmHost;
  }

  public void setHttpsProxyNtlmHost(final String httpsProxyNtlmHost) {
    this.httpsProxyNtlmHost = httpsProxyNtlmHost;
  }

  public String getHttpsProxyNtlmDomain() {
    return httpsProxyNtlmDomain;
  }

  public void setHttpsProxyNtlmDomain(final String httpsProxyNtlmDomain) {
    this.httpsProxyNtlmDomain = httpsProxyNtlmDomain;
  }

  /**
   * Returns the stored array itself, so changes a caller makes to its elements show up in this
   * object.
   */
  public String[] getNonProxyHosts() {
    return nonProxyHosts;
  }

  /**
   * Varargs: setNonProxyHosts("a", "b") stores a two-element array, and a call with no arguments
   * stores an empty array. An explicit (String[]) null stores null. The array is kept as passed,
   * not copied.
   */
  public void setNonProxyHosts(final String... nonProxyHosts) {
    this.nonProxyHosts = nonProxyHosts;
  }
}
