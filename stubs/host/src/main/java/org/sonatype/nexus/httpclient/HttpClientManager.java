/*
 * Stand-in for the host's HTTP client manager: holds the HTTP client configuration in memory (all defaults at
 * start) and builds plain clients; a host named in the setting nexus.httpclient.hosts ("host=address:port,...") is
 * reached over plain HTTP at that address instead. The clients it plans share one pool of connections, which closing
 * a client leaves open (a response read after its client is closed still has its connection).
 */
package org.sonatype.nexus.httpclient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.internal.httpclient.HttpClientConfigurationData;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HttpClientManager
{
  private HttpClientConfiguration configuration = new HttpClientConfigurationData();

  private final Map<String, HttpHost> hosts = new HashMap<>();

  private final PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager();

  public HttpClientManager() {
    connections.setMaxTotal(200);
    connections.setDefaultMaxPerRoute(20);
  }

  public synchronized HttpClientConfiguration getConfiguration() {
    return configuration;
  }

  public synchronized void setConfiguration(final HttpClientConfiguration configuration) {
    this.configuration = configuration;
    if (documents != null) {
      documents.save(KIND, KIND, configuration);
    }
  }

  private static final String KIND = "httpclient";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept configuration.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public synchronized void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    documents.read(KIND, KIND, HttpClientConfigurationData.class).ifPresent(kept -> configuration = kept);
    this.documents = documents;
  }

  /**
   * The builder of a client planned by the customizer.
   */
  public org.apache.http.impl.client.HttpClientBuilder prepare(final HttpClientPlan.Customizer customizer) {
    HttpClientPlan plan = new HttpClientPlan();
    plan.getClient().setConnectionManager(connections).setConnectionManagerShared(true);
    customizer.customize(plan);
    return plan.getClient();
  }

  /**
   * A new configuration with all defaults.
   */
  public HttpClientConfiguration newConfiguration() {
    return new HttpClientConfigurationData();
  }

  @Value("${nexus.httpclient.hosts:}")
  public void setHosts(final String hostsSetting) {
    for (String entry : hostsSetting.split(",")) {
      String[] pair = entry.trim().split("=");
      if (pair.length == 2) {
        hosts.put(pair[0].trim(), HttpHost.create("http://" + pair[1].trim()));
      }
    }
  }

  /**
   * A new HTTP client (to be closed by the caller).
   */
  public CloseableHttpClient create() {
    return HttpClientBuilder.create()
        .setRoutePlanner(new DefaultRoutePlanner(null)
        {
          @Override
          public HttpRoute determineRoute(final HttpHost target, final HttpRequest request, final HttpContext context)
              throws HttpException
          {
            HttpHost local = hosts.get(target.getHostName());
            return local != null ? new HttpRoute(local) : super.determineRoute(target, request, context);
          }
        })
        .build();
  }

  /**
   * A client of the plan the customizer makes.
   */
  public CloseableHttpClient create(final HttpClientPlan.Customizer customizer) {
    return prepare(customizer).build();
  }
}
