/*
 * Jackson builds a Go hosted repository create or update request through the annotated
 * constructor. The constructor fixes the format as "go", so the request body carries no format
 * field.
 */
package com.telralix.nexus.repository.golang.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ComponentAttributes;
import org.sonatype.nexus.repository.rest.api.model.HostedRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.HostedStorageAttributes;

/**
 * Request to create or update a Go hosted repository.
 */
public class GolangHostedRepositoryApiRequest
    extends HostedRepositoryApiRequest
{
  /**
   * Each JSON property binds to the parameter of the same name, and a property missing from the
   * body arrives as null. The literal "go" is passed as the second argument, the format, of the
   * superclass constructor.
   */
  @JsonCreator
  public GolangHostedRepositoryApiRequest(
      @JsonProperty("name") final String name,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final HostedStorageAttributes storage,
      @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
      @JsonProperty("component") final ComponentAttributes component)
  {
    super(name, "go", online, storage, cleanup, component);
  }
}
