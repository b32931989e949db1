/*
 * REST model of a NuGet proxy repository: the common proxy settings go to SimpleApiProxyRepository
 * under the format "nuget", and the NuGet-specific settings are kept beside them and read back
 * through getNugetProxy.
 */
package com.telralix.nexus.repository.nuget.api;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.HttpClientAttributes;
import org.sonatype.nexus.repository.rest.api.model.NegativeCacheAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ReplicationAttributes;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiProxyRepository;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;

/**
 * REST model of a NuGet proxy repository: the proxy settings and the NuGet ones ("nugetProxy").
 */
public class NugetProxyApiRepository
    extends SimpleApiProxyRepository
{
  /**
   * Stored exactly as passed, null included, because the constructor does no check on it.
   */
  private final NugetAttributes nugetProxy;

  public NugetProxyApiRepository(
      final String name,
      final String url,
      final Boolean online,
      final StorageAttributes storage,
      final CleanupPolicyAttributes cleanup,
      final ProxyAttributes proxy,
      final NegativeCacheAttributes negativeCache,
      final HttpClientAttributes httpClient,
      final String routingRuleName,
      final NugetAttributes nugetProxy,
      final ReplicationAttributes replication)
  {
    // The format is fixed to "nuget" here. Every other argument except nugetProxy goes to the
    // superclass in the same order.
    super(name, "nuget", url, online, storage, cleanup, proxy, negativeCache, httpClient, routingRuleName,
        replication);
    this.nugetProxy = nugetProxy;
  }

  public NugetAttributes getNugetProxy() {
    return nugetProxy;
  }
}
