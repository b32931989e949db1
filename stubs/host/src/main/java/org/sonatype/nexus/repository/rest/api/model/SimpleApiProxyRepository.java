/*
 * Stand-in for the host's repository REST model: a proxy repository as read over REST.
 */
package org.sonatype.nexus.repository.rest.api.model;

public class SimpleApiProxyRepository
    extends AbstractApiRepository
{
  private final StorageAttributes storage;

  private final CleanupPolicyAttributes cleanup;

  private final ProxyAttributes proxy;

  private final NegativeCacheAttributes negativeCache;

  private final HttpClientAttributes httpClient;

  private final String routingRuleName;

  private final ReplicationAttributes replication;

  public SimpleApiProxyRepository(
      final String name,
      final String format,
      final String url,
      final Boolean online,
      final StorageAttributes storage,
      final CleanupPolicyAttributes cleanup,
      final ProxyAttributes proxy,
      final NegativeCacheAttributes negativeCache,
      final HttpClientAttributes httpClient,
      final String routingRuleName,
      final ReplicationAttributes replication)
  {
    super(name, format, "proxy", url, online);
    this.storage = storage;
    this.cleanup = cleanup;
    this.proxy = proxy;
    this.negativeCache = negativeCache;
    this.httpClient = httpClient;
    this.routingRuleName = routingRuleName;
    this.replication = replication;
  }

  public StorageAttributes getStorage() {
    return storage;
  }

  public CleanupPolicyAttributes getCleanup() {
    return cleanup;
  }

  public ProxyAttributes getProxy() {
    return proxy;
  }

  public NegativeCacheAttributes getNegativeCache() {
    return negativeCache;
  }

  public HttpClientAttributes getHttpClient() {
    return httpClient;
  }

  public String getRoutingRuleName() {
    return routingRuleName;
  }

  public ReplicationAttributes getReplication() {
    return replication;
  }
}
