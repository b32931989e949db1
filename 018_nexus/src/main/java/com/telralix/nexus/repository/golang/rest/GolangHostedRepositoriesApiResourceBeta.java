/*
 * Exposes the Go hosted repository REST resource under a deprecated beta path. It is registered
 * only when the property nexus.golang.hosted equals "true" and is hidden from the Swagger API
 * listing. All behaviour is inherited from the base resource.
 */
package com.telralix.nexus.repository.golang.rest;

import io.swagger.annotations.Api;

import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Golang Hosted implementation of {@link GolangHostedRepositoriesApiResource}.
 */
@ConditionalOnProperty(name="nexus.golang.hosted", havingValue="true")
@Api(hidden = true)
@Component
@Singleton
@Path(GolangHostedRepositoriesApiResourceBeta.RESOURCE_URI)
@Deprecated
public class GolangHostedRepositoriesApiResourceBeta
    extends GolangHostedRepositoriesApiResource
{
  /**
   * Serves the same operations as the v1 resource, with only this root path differing.
   */
  static final String RESOURCE_URI = "/beta/repositories/go/hosted";
}
