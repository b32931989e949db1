/*
 * Serves a single NuGet V3 registration leaf. handle takes the metadata path from the routing
 * matcher and parses it into package coordinates. It then asks the repository's
 * NugetRegistrationsFacet for the leaf and writes it as JSON with the injected ObjectMapper. A
 * path that does not parse yields a 404 that names the path, and a missing leaf yields a plain
 * 404.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsFacet;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetRegistrationLeafHandler
    implements Handler
{
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetRegistrationLeafHandler(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    String metadataPath = NugetMetadataMatcher.getMetadataPath(context);

    NugetPackageCoords coords = getNugetPackageCoords(metadataPath);
    // Null means the path did not split into exactly two segments, for example "a/b/c.json", or
    // "/a/b.json" with its leading empty segment.
    if (coords == null) {
      return HttpResponses.notFound("Metadata path pattern is not \"id/version.json\" Current metadata path " + metadataPath);
    }

    Optional<RegistrationLeaf> registrationLeaf = context.getRepository().facet(NugetRegistrationsFacet.class)
        .getRegistrationLeaf(coords);
    if (registrationLeaf.isPresent()) {
      // The leaf is serialized in full to a JSON string before the response is built, so a
      // serialization failure surfaces as an exception from handle rather than as a partial body.
      return HttpResponses.ok(new StringPayload(objectMapper.writeValueAsString(registrationLeaf.get()), "application/json"));
    }
    return HttpResponses.notFound();
  }

  @Nullable
  private NugetPackageCoords getNugetPackageCoords(final String metadataPath) {
    // String.split drops trailing empty strings, so "pkg/1.0.json/" still gives two segments,
    // while a leading slash gives three and is rejected.
    String[] split = metadataPath.split(NugetRouteConstants.URL_PATH_SEPARATOR);
    if (split.length != 2) {
      return null;
    }
    String id = split[0];
    String preVersion = split[1];
    // Cuts the last JSON_EXTENSION.length() characters without checking what they are:
    // "13.0.1.json" becomes "13.0.1". A segment shorter than five characters makes substring
    // throw.
    String version = preVersion.substring(0, preVersion.length() - NugetServiceConstants.JSON_EXTENSION.length());
    return new NugetPackageCoords(id, version);
  }
}
