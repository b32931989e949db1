/*
 * Stand-in for the host's HTTP client API: connection settings; null means the default.
 */
package org.sonatype.nexus.httpclient.config;

import org.sonatype.goodies.common.Time;

public class ConnectionConfiguration
{
  private Time timeout;

  private Integer retries;

  private String userAgentSuffix;

  private Boolean useTrustStore;

  private Boolean enableCircularRedirects;

  private Boolean enableCookies;

  public Time getTimeout() {
    return timeout;
  }

  public void setTimeout(final Time timeout) {
    this.timeout = timeout;
  }

  public Integer getRetries() {
    return retries;
  }

  public void setRetries(final Integer retries) {
    this.retries = retries;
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

  public ConnectionConfiguration copy() {
    ConnectionConfiguration copy = new ConnectionConfiguration();
    copy.timeout = timeout;
    copy.retries = retries;
    copy.userAgentSuffix = userAgentSuffix;
    copy.useTrustStore = useTrustStore;
    copy.enableCircularRedirects = enableCircularRedirects;
    copy.enableCookies = enableCookies;
    return copy;
  }
}
