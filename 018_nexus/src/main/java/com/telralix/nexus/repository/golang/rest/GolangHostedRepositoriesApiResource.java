package com.telralix.nexus.repository.golang.rest;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.rest.api.AbstractRepositoriesApiResource;

/**
 * REST base of Go hosted repositories: create, update and read them.
 */
public abstract class GolangHostedRepositoriesApiResource
    extends AbstractRepositoriesApiResource<GolangHostedRepositoryApiRequest>
{
  @Inject
  public void setConfigurationConverter(
      final GolangHostedRepositoryApiRequestToConfigurationConverter configurationConverter)
  {
    super.setConfigurationConverter(configurationConverter);
  }
}
