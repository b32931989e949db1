/*
 * Serves one registration leaf, the catalog entry of a single package version, as JSON for a proxy
 * NuGet repository. handle takes the NugetPackageCoords placed in the context attributes, asks
 * NugetRegistrationsFacet for the matching PageLeafCatalogEntry and serializes it. An empty result
 * gives 404 with no body.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsFacet;
import com.telralix.nexus.repository.nuget.v3.models.PageLeafCatalogEntry;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.Repository;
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
 * Proxy nuget repository, registration PageLeaf entry handler
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetPageLeafCatalogEntryHandler
  implements Handler
{
  /**
   * The bean is a singleton, so every request shares this instance; the mapper is its only state
   * and is used only to write values.
   */
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetPageLeafCatalogEntryHandler(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // The coordinates are fetched with require rather than get, so they must already be in the
    // attributes when this handler runs.
    NugetPackageCoords nugetPackageCoords = context.getAttributes().require(NugetPackageCoords.class);
    Repository repository = context.getRepository();

    Optional<PageLeafCatalogEntry> pageLeafCatalogEntry = repository.facet(NugetRegistrationsFacet.class)
      .getPageLeafCatalogEntry(nugetPackageCoords);

    if (pageLeafCatalogEntry.isPresent()) {
      PageLeafCatalogEntry value = pageLeafCatalogEntry.get();

      return new Response.Builder()
        .status(Status.success(HttpStatus.OK))
        .payload(new StringPayload(objectMapper.writeValueAsString(value), "application/json"))
        .build();
    }

    // This failure carries no message, unlike the hosted handlers, which report a missing blob.
    return new Response.Builder().status(Status.failure(HttpStatus.NOT_FOUND)).build();
  }
}
