/*
 * Jackson builds this request from a JSON body through the annotated constructor; the general
 * proxy settings go to ProxyRepositoryApiRequest with the format fixed to Swift, while the "swift"
 * property is held here and read back by getSwift. It carries the same Swift attributes that
 * SwiftProxyApiRepository returns when a repository is read.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.repository.swift.internal.SwiftFormat;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.HttpClientAttributes;
import org.sonatype.nexus.repository.rest.api.model.NegativeCacheAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.ReplicationAttributes;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.SwiftAttributes;

/**
 * Request to create or update a Swift proxy repository; its remote is a Git host.
 */
public class SwiftProxyRepositoryApiRequest
    extends ProxyRepositoryApiRequest
{
  /**
   * Bound from the "swift" JSON property; null when the body leaves it out.
   */
  private final SwiftAttributes swift;

  /**
   * The JSON property "routingRule" holds the routing rule's name, which the read model calls
   * routingRuleName.
   */
  @JsonCreator
  public SwiftProxyRepositoryApiRequest(
      @JsonProperty("name") final String name,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final StorageAttributes storage,
      @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
      @JsonProperty("proxy") final ProxyAttributes proxy,
      @JsonProperty("negativeCache") final NegativeCacheAttributes negativeCache,
      @JsonProperty("httpClient") final HttpClientAttributes httpClient,
      @JsonProperty("routingRule") final String routingRule,
      @JsonProperty("replication") final ReplicationAttributes replication,
      @JsonProperty("swift") final SwiftAttributes swift)
  {
    // Unlike the read model, no URL is passed here; all other values go up in the superclass's
    // order with the format second.
    super(name, SwiftFormat.NAME, online, storage, cleanup, proxy, negativeCache, httpClient, routingRule,
        replication);
    this.swift = swift;
  }

  public SwiftAttributes getSwift() {
    return swift;
  }
}
