/*
 * Stand-in for the host's repository REST conversion of hosted repositories: storage with write policy,
 * cleanup, component.
 */
package org.sonatype.nexus.repository.rest.api;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.rest.api.model.HostedRepositoryApiRequest;

public class HostedRepositoryApiRequestToConfigurationConverter<T extends HostedRepositoryApiRequest>
    extends AbstractRepositoryApiRequestToConfigurationConverter<T>
{
  @Override
  public Configuration convert(final T request) {
    Configuration configuration = super.convert(request);
    if (request.getStorage() != null && request.getStorage().getWritePolicy() != null) {
      storage(configuration, request.getStorage()).put("writePolicy", request.getStorage().getWritePolicy().toUpperCase());
    }
    else {
      storage(configuration, request.getStorage());
    }
    cleanup(configuration, request.getCleanup());
    if (request.getComponent() != null) {
      configuration.attributes("component").set("proprietaryComponents",
          Boolean.TRUE.equals(request.getComponent().getProprietaryComponents()));
    }
    return configuration;
  }
}
