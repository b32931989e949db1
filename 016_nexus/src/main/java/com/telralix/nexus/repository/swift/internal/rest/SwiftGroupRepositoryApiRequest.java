/*
 * Jackson builds this request from a JSON body through the @JsonCreator constructor, binding name,
 * online, storage and group, while the format is set to Swift rather than read from the body.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.repository.swift.internal.SwiftFormat;

import org.sonatype.nexus.repository.rest.api.model.GroupAttributes;
import org.sonatype.nexus.repository.rest.api.model.GroupRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;

/**
 * Request to create or update a Swift group repository.
 */
public class SwiftGroupRepositoryApiRequest
    extends GroupRepositoryApiRequest
{
  /**
   * Properties absent from the JSON arrive as null and are passed on unchecked here.
   */
  @JsonCreator
  public SwiftGroupRepositoryApiRequest(
      @JsonProperty("name") final String name,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final StorageAttributes storage,
      @JsonProperty("group") final GroupAttributes group)
  {
    // Format goes second, between name and online, as the superclass constructor expects.
    super(name, SwiftFormat.NAME, online, storage, group);
  }
}
