/*
 * Exposes the Go hosted repository REST resource under the v1 path. It is registered only when the
 * property nexus.golang.hosted equals "true", and all behaviour is inherited from the base
 * resource.
 */
package com.telralix.nexus.repository.golang.rest;

import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Golang Hosted implementation of {@link GolangHostedRepositoriesApiResource}.
 */
@ConditionalOnProperty(name="nexus.golang.hosted", havingValue="true")
@Component
@Singleton
@Path(GolangHostedRepositoriesApiResourceV1.RESOURCE_URI)
public class GolangHostedRepositoriesApiResourceV1
    extends GolangHostedRepositoriesApiResource
{
  static final String RESOURCE_URI = "/v1/repositories/go/hosted";
}
