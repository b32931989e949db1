/*
 * Stand-in for the host's HTTP client API: the HTTP and HTTPS proxies and the hosts reached without them.
 */
package org.sonatype.nexus.httpclient.config;

public class ProxyConfiguration
{
  private ProxyServerConfiguration http;

  private ProxyServerConfiguration https;

  private String[] nonProxyHosts;

  public ProxyServerConfiguration getHttp() {
    return http;
  }

  public void setHttp(final ProxyServerConfiguration http) {
    this.http = http;
  }

  public ProxyServerConfiguration getHttps() {
    return https;
  }

  public void setHttps(final ProxyServerConfiguration https) {
    this.https = https;
  }

  public String[] getNonProxyHosts() {
    return nonProxyHosts;
  }

  public void setNonProxyHosts(final String[] nonProxyHosts) {
    this.nonProxyHosts = nonProxyHosts;
  }
}
