/*
 * Serves a NuGet group's service index by serializing the index held by the repository's
 * NugetV3ServiceIndexFacet to JSON and returning it as application/json with status 200.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * This handler is for nuget groups returning the service index
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, community = true, cloud = true)
public class NugetV3GroupServiceIndexHandler
    implements Handler
{
  /**
   * Injected once and shared by every request, since the handler is a singleton and keeps no
   * per-request state.
   */
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetV3GroupServiceIndexHandler(final ObjectMapper objectMapper) {

    this.objectMapper = objectMapper;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {

    // The index is read from the facet on every request, so the response reflects whatever the
    // facet currently holds.
    ServiceIndex serviceIndex = context.getRepository().facet(NugetV3ServiceIndexFacet.class).getServiceIndex();

    String json = objectMapper.writeValueAsString(serviceIndex);

    return HttpResponses.ok(new StringPayload(json, "application/json"));
  }
}
