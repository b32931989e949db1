/*
 * Stand-in for the host's HTTP client facet: an Apache HttpClient 4 per repository, with the timeout
 * (httpclient.connection.timeout, seconds), user agent suffix and credentials (httpclient.authentication:
 * username/password or bearerToken, or bearerTokenId as an import keeps it; each plain, a secret or the id of a
 * stored secret) of its configuration. A remote host named in the setting
 * nexus.httpclient.hosts ("host=address:port,...") is reached over plain HTTP at that address instead.
 */
package org.sonatype.nexus.repository.httpclient.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class HttpClientFacetImpl
    extends FacetSupport
    implements HttpClientFacet
{
  private final Map<String, HttpHost> hosts = new HashMap<>();

  private CloseableHttpClient httpClient;

  private String bearerToken;

  private SecretsService secretsService;

  /**
   * The host's facet has no such setting: here each "host=address:port" entry sends requests for
   * that remote host to the given address over plain HTTP, while entries without exactly one "="
   * are skipped.
   */
  public HttpClientFacetImpl(@Value("${nexus.httpclient.hosts:}") final String hostsSetting) {
    for (String entry : hostsSetting.split(",")) {
      String[] pair = entry.trim().split("=");
      if (pair.length == 2) {
        hosts.put(pair[0].trim(), HttpHost.create("http://" + pair[1].trim()));
      }
    }
  }

  @Autowired
  public void setSecretsService(final SecretsService secretsService) {
    this.secretsService = secretsService;
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    NestedAttributesMap httpclient = configuration.attributes("httpclient");
    NestedAttributesMap connection = httpclient.child("connection");
    int timeout = connection.get("timeout", Integer.class, 60) * 1000;
    HttpClientBuilder builder = HttpClientBuilder.create()
        .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
        .setUserAgent("Nexus/stand-in " + connection.get("userAgentSuffix", String.class, "").trim())
        .setRoutePlanner(new DefaultRoutePlanner(null)
        {
          @Override
          public HttpRoute determineRoute(final HttpHost target, final org.apache.http.HttpRequest request,
                                          final org.apache.http.protocol.HttpContext context)
              throws org.apache.http.HttpException
          {
            HttpHost local = hosts.get(target.getHostName());
            return local != null ? new HttpRoute(local) : super.determineRoute(target, request, context);
          }
        });
    NestedAttributesMap authentication = httpclient.child("authentication");
    bearerToken = text(authentication.get("bearerToken", authentication.get("bearerTokenId")));
    String username = authentication.get("username", String.class);
    if (bearerToken != null) {
      builder.setDefaultHeaders(java.util.List.of(new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken)));
    }
    else if (username != null) {
      BasicCredentialsProvider credentials = new BasicCredentialsProvider();
      credentials.setCredentials(AuthScope.ANY,
          new UsernamePasswordCredentials(username, text(authentication.get("password"))));
      builder.setDefaultCredentialsProvider(credentials);
    }
    closeClient();
    httpClient = builder.build();
  }

  /**
   * A credential as text: plain, a secret, or the id of a stored secret.
   */
  private String text(final Object value) {
    Secret secret = value instanceof Secret given ? given
        : value instanceof String id && secretsService != null ? secretsService.from(id) : null;
    return secret != null ? new String(secret.decrypt()) : (String) value;
  }

  @Override
  public HttpClient getHttpClient() {
    return httpClient;
  }

  @Override
  public String getBearerToken() {
    return bearerToken;
  }

  @Override
  protected void doDestroy() throws IOException {
    closeClient();
  }

  private void closeClient() throws IOException {
    if (httpClient != null) {
      httpClient.close();
    }
  }
}
