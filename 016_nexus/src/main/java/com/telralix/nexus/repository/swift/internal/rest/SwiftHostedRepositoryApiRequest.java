/*
 * Jackson builds this hosted-repository request from JSON through the @JsonCreator constructor,
 * binding name, online, hosted storage, cleanup policy and component attributes, with the format
 * fixed to Swift.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.repository.swift.internal.SwiftFormat;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ComponentAttributes;
import org.sonatype.nexus.repository.rest.api.model.HostedRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.HostedStorageAttributes;

/**
 * Request to create or update a Swift hosted repository.
 */
public class SwiftHostedRepositoryApiRequest
    extends HostedRepositoryApiRequest
{
  /**
   * Unlike the group request, storage here is HostedStorageAttributes, and cleanup and component
   * attributes are accepted; any property missing from the body arrives as null.
   */
  @JsonCreator
  public SwiftHostedRepositoryApiRequest(
      @JsonProperty("name") final String name,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final HostedStorageAttributes storage,
      @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
      @JsonProperty("component") final ComponentAttributes component)
  {
    // Argument order must follow the superclass constructor, with the format second between name
    // and online.
    super(name, SwiftFormat.NAME, online, storage, cleanup, component);
  }
}
