/*
 * Stand-in for the host's HTTP client configuration customizer: applies a configuration to the plan of a client
 * (timeouts, retries, cookies, user name and password).
 */
package org.sonatype.nexus.httpclient.config;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.sonatype.nexus.httpclient.HttpClientPlan;

public class ConfigurationCustomizer
    implements HttpClientPlan.Customizer
{
  private final HttpClientConfiguration configuration;

  public ConfigurationCustomizer(final HttpClientConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * This stub applies only the connection settings and user name and password credentials. It
   * ignores the proxy settings and NTLM or bearer token credentials, unlike Nexus, which applies
   * them as well.
   */
  @Override
  public void customize(final HttpClientPlan plan) {
    RequestConfig.Builder request = RequestConfig.custom();
    ConnectionConfiguration connection = configuration.getConnection();
    if (connection != null) {
      if (connection.getTimeout() != null) {
        int millis = (int) connection.getTimeout().toMillis();
        request.setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis);
      }
      if (connection.getRetries() != null) {
        plan.getClient().setRetryHandler(new DefaultHttpRequestRetryHandler(connection.getRetries(), false));
      }
      request.setCookieSpec(Boolean.TRUE.equals(connection.getEnableCookies()) ? CookieSpecs.DEFAULT
          : CookieSpecs.IGNORE_COOKIES);
      if (connection.getUserAgentSuffix() != null) {
        plan.getClient().setUserAgent(connection.getUserAgentSuffix());
      }
    }
    plan.getClient().setDefaultRequestConfig(request.build());
    if (configuration.getAuthentication() instanceof UsernameAuthenticationConfiguration username
        && username.getPassword() != null) {
      BasicCredentialsProvider credentials = new BasicCredentialsProvider();
      credentials.setCredentials(AuthScope.ANY,
          new UsernamePasswordCredentials(username.getUsername(), new String(username.getPassword().decrypt())));
      plan.getClient().setDefaultCredentialsProvider(credentials);
    }
  }
}
