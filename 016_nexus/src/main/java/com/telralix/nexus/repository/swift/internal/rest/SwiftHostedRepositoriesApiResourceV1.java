/*
 * Mounts the Swift hosted repository REST resource at /v1/repositories/swift/hosted, with no
 * property condition on registration. The injected setter passes the Swift hosted converter to the
 * parent resource, which uses it to turn API requests into configurations.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

/**
 * Swift hosted repository REST resource V1 implementation
 */
@Component
@Singleton
@Path(SwiftHostedRepositoriesApiResourceV1.RESOURCE_URI)
public class SwiftHostedRepositoriesApiResourceV1
    extends SwiftHostedRepositoriesApiResource
{
  static final String RESOURCE_URI = "/v1/repositories/swift/hosted";

  @Inject
  public void setConfigurationConverter(final SwiftHostedRepositoryApiRequestToConfigurationConverter configurationConverter) {
    super.setConfigurationConverter(configurationConverter);
  }
}
