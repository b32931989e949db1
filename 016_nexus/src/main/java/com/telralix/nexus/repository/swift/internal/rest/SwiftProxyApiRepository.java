/*
 * REST view model of a Swift proxy repository: the common proxy settings go to the shared
 * superclass with the format fixed to Swift, and the Swift-specific attributes are kept in a field
 * of their own and returned by getSwift.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import com.telralix.nexus.repository.swift.internal.SwiftFormat;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.HttpClientAttributes;
import org.sonatype.nexus.repository.rest.api.model.NegativeCacheAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ReplicationAttributes;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiProxyRepository;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.SwiftAttributes;

/**
 * A Swift proxy repository as read over REST, with its Swift attributes.
 */
public class SwiftProxyApiRepository
    extends SimpleApiProxyRepository
{
  /**
   * Swift settings the superclass does not know; may be null, since the constructor stores
   * whatever it is given.
   */
  private final SwiftAttributes swift;

  public SwiftProxyApiRepository(
      final String name,
      final String url,
      final Boolean online,
      final StorageAttributes storage,
      final CleanupPolicyAttributes cleanup,
      final ProxyAttributes proxy,
      final NegativeCacheAttributes negativeCache,
      final HttpClientAttributes httpClient,
      final String routingRuleName,
      final ReplicationAttributes replication,
      final SwiftAttributes swift)
  {
    // Everything except swift goes to the superclass in its order, with the format inserted second
    // and the URL third.
    super(name, SwiftFormat.NAME, url, online, storage, cleanup, proxy, negativeCache, httpClient, routingRuleName,
        replication);
    this.swift = swift;
  }

  /**
   * Under Jackson's default bean naming this getter shows the attributes as a "swift" property.
   */
  public SwiftAttributes getSwift() {
    return swift;
  }
}
