/*
 * A mutable bean of outbound HTTP settings; every field starts null, and the two proxies are
 * separate ProxySettingsXo objects, each with its own login.
 */
package com.telralix.nexus.api.ext.http;

import java.util.Set;

/**
 * Outbound HTTP settings of the server: user agent suffix, timeout (seconds), retries, the HTTP and
 * HTTPS proxies and the hosts reached without proxy.
 */
public class HttpSettingsXo
{
  private String userAgent;

  /**
   * Boxed like retries, so null means the value was not given, not zero.
   */
  private Integer timeout;

  private Integer retries;

  /**
   * Used for plain HTTP requests, while httpsProxy covers HTTPS; either may be null.
   */
  private ProxySettingsXo httpProxy;

  private ProxySettingsXo httpsProxy;

  /**
   * The setter keeps the set passed in, not a copy.
   */
  private Set<String> nonProxyHosts;

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(final String userAgent) {
    this.userAgent = userAgent;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(final Integer timeout) {
    this.timeout = timeout;
  }

  public Integer getRetries() {
    return retries;
  }

  public void setRetries(final Integer retries) {
    this.retries = retries;
  }

  public ProxySettingsXo getHttpProxy() {
    return httpProxy;
  }

  public void setHttpProxy(final ProxySettingsXo httpProxy) {
    this.httpProxy = httpProxy;
  }

  public ProxySettingsXo getHttpsProxy() {
    return httpsProxy;
  }

  public void setHttpsProxy(final ProxySettingsXo httpsProxy) {
    this.httpsProxy = httpsProxy;
  }

  public Set<String> getNonProxyHosts() {
    return nonProxyHosts;
  }

  public void setNonProxyHosts(final Set<String> nonProxyHosts) {
    this.nonProxyHosts = nonProxyHosts;
  }
}
