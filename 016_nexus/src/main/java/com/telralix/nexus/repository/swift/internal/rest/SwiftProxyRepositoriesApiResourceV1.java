/*
 * Serves the Swift proxy repository REST endpoints at /v1/repositories/swift/proxy. Setter
 * injection gives the parent resource the Swift proxy converter, which adds the
 * requireAuthentication attribute when building configurations.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

@Component
@Singleton
@Path(SwiftProxyRepositoriesApiResourceV1.RESOURCE_URI)
public class SwiftProxyRepositoriesApiResourceV1
    extends SwiftProxyRepositoriesApiResource
{
  static final String RESOURCE_URI = "/v1/repositories/swift/proxy";

  @Inject
  public void setConfigurationConverter(final SwiftProxyRepositoryApiRequestToConfigurationConverter configurationConverter) {
    super.setConfigurationConverter(configurationConverter);
  }
}
