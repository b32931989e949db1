/*
 * Stand-in for the host's REST resource of RubyGems hosted repositories: create, update and read them at
 * /v1/repositories/rubygems/hosted with the generic hosted request model.
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal;

import javax.ws.rs.Path;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.sonatype.nexus.repository.rest.api.AbstractRepositoriesApiResource;
import org.sonatype.nexus.repository.rest.api.HostedRepositoryApiRequestToConfigurationConverter;
import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ComponentAttributes;
import org.sonatype.nexus.repository.rest.api.model.HostedRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.HostedStorageAttributes;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/repositories/rubygems/hosted")
public class RubygemsHostedRepositoriesApiResource
    extends AbstractRepositoriesApiResource<RubygemsHostedRepositoriesApiResource.HostedRequest>
{
  public RubygemsHostedRepositoriesApiResource() {
    setConfigurationConverter(new HostedRepositoryApiRequestToConfigurationConverter<>());
  }

  public static class HostedRequest
      extends HostedRepositoryApiRequest
  {
    @JsonCreator
    public HostedRequest(
        @JsonProperty("name") final String name,
        @JsonProperty("online") final Boolean online,
        @JsonProperty("storage") final HostedStorageAttributes storage,
        @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
        @JsonProperty("component") final ComponentAttributes component)
    {
      super(name, RubygemsHostedRecipe.FORMAT, online, storage, cleanup, component);
    }
  }
}
