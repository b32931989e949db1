/*
 * Stand-in for the host's repository REST model: a proxy repository request.
 */
package org.sonatype.nexus.repository.rest.api.model;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ProxyRepositoryApiRequest
    extends AbstractRepositoryApiRequest
{
  private final StorageAttributes storage;

  private final CleanupPolicyAttributes cleanup;

  @NotNull
  @Valid
  private final ProxyAttributes proxy;

  private final NegativeCacheAttributes negativeCache;

  private final HttpClientAttributes httpClient;

  private final String routingRule;

  private final ReplicationAttributes replication;

  public ProxyRepositoryApiRequest(
      final String name,
      final String format,
      final Boolean online,
      final StorageAttributes storage,
      final CleanupPolicyAttributes cleanup,
      final ProxyAttributes proxy,
      final NegativeCacheAttributes negativeCache,
      final HttpClientAttributes httpClient,
      final String routingRule,
      final ReplicationAttributes replication)
  {
    super(name, format, "proxy", online);
    this.storage = storage;
    this.cleanup = cleanup;
    this.proxy = proxy;
    this.negativeCache = negativeCache;
    this.httpClient = httpClient;
    this.routingRule = routingRule;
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

  public String getRoutingRule() {
    return routingRule;
  }

  public ReplicationAttributes getReplication() {
    return replication;
  }
}
