/*
 * Exposes the Swift group repository REST endpoints under /v1/repositories/swift/group and is
 * registered only when the property nexus.format.swift.group.enabled is "true". The setter hands
 * the Swift group converter to the inherited resource, which uses it to turn requests into
 * repository configurations.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Singleton
@Path(SwiftGroupRepositoriesApiResourceV1.RESOURCE_URI)
@ConditionalOnProperty(name = "nexus.format.swift.group.enabled", havingValue = "true")
public class SwiftGroupRepositoriesApiResourceV1
    extends SwiftGroupRepositoriesApiResource
{
  static final String RESOURCE_URI = "/v1/repositories/swift/group";

  @Inject
  public void setConfigurationConverter(final SwiftGroupRepositoryApiRequestToConfigurationConverter configurationConverter) {
    super.setConfigurationConverter(configurationConverter);
  }
}
