/*
 * Serves the registration index of one package as JSON for a proxy NuGet repository. handle takes
 * the package id from the request through NugetMetadataMatcher, asks NugetRegistrationsFacet for
 * the RegistrationIndex and writes it with the injected ObjectMapper. An empty result gives 404
 * with no body.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsFacet;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Proxy nuget repository, registration index handler
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetRegistrationIndexHandler
  implements Handler
{
  /**
   * The bean is a singleton, so this mapper is the handler's only state and is shared by
   * concurrent requests.
   */
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetRegistrationIndexHandler(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // The facet is looked up on each request from the context's repository, so the single instance
    // holds no repository of its own and serves whichever repository the request came through.
    NugetRegistrationsFacet facet = context.getRepository().facet(NugetRegistrationsFacet.class);

    Optional<RegistrationIndex> registrationIndex = facet.getRegistrationIndex(NugetMetadataMatcher.getMetadataPackageId(context));

    if (registrationIndex.isPresent()) {
      return new Response.Builder()
        .status(Status.success(HttpStatus.OK))
        .payload(new StringPayload(objectMapper.writeValueAsString(registrationIndex.get()), "application/json"))
        .build();
    }

    return new Response.Builder().status(Status.failure(HttpStatus.NOT_FOUND)).build();
  }
}
