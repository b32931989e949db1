/*
 * Maps the JSON body of a Composer proxy create or update call onto the common proxy request, with
 * the format fixed to composer.
 */
package com.telralix.nexus.repository.composer.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.repository.composer.internal.ComposerFormat;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.HttpClientAttributes;
import org.sonatype.nexus.repository.rest.api.model.NegativeCacheAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.ReplicationAttributes;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;

/**
 * Request to create or update a Composer proxy repository; it carries only the common proxy settings.
 */
public class ComposerProxyRepositoryApiRequest
    extends ProxyRepositoryApiRequest
{
  /**
   * Jackson calls this constructor with each JSON field of the matching name; a field absent from
   * the body arrives as null, and nothing is checked here.
   */
  @JsonCreator
  public ComposerProxyRepositoryApiRequest(
      @JsonProperty("name") final String name,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final StorageAttributes storage,
      @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
      @JsonProperty("proxy") final ProxyAttributes proxy,
      @JsonProperty("negativeCache") final NegativeCacheAttributes negativeCache,
      @JsonProperty("httpClient") final HttpClientAttributes httpClient,
      @JsonProperty("routingRule") final String routingRule,
      @JsonProperty("replication") final ReplicationAttributes replication)
  {
    // The format is not read from the body but set to the composer format name, so this request
    // type cannot name another format; all other values go to the base unchanged.
    super(name, ComposerFormat.NAME, online, storage, cleanup, proxy, negativeCache, httpClient, routingRule,
        replication);
  }
}
