/*
 * Serves the Composer proxy repository REST API under a versioned path. Request handling comes
 * from ComposerProxyRepositoriesApiResource, and this class only supplies it the injected Composer
 * request converter.
 */
package com.telralix.nexus.repository.composer.internal.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

@Component
@Singleton
@Path(ComposerProxyRepositoriesApiResourceV1.RESOURCE_URI)
public class ComposerProxyRepositoriesApiResourceV1
    extends ComposerProxyRepositoriesApiResource
{
  static final String RESOURCE_URI = "/v1/repositories/composer/proxy";

  /**
   * Injection hands the Composer-specific converter to the parent resource.
   */
  @Inject
  public void setConfigurationConverter(final ComposerProxyRepositoryApiRequestToConfigurationConverter configurationConverter) {
    super.setConfigurationConverter(configurationConverter);
  }
}
