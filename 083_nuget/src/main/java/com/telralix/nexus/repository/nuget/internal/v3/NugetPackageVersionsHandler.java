/*
 * Answers a request for the version list of one package with JSON. handle reads the package_id
 * route token, asks NugetV3HostedFacet for the AvailableVersions and serializes them with the
 * injected ObjectMapper through toPayload. No result, or an empty version list, gives 404.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Return a list of all available versions of a specific package.
 */
@Component
@Scope("prototype")
public class NugetPackageVersionsHandler
  implements Handler
{
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetPackageVersionsHandler(final ObjectMapper objectMapper) {
    // Checking for null here makes a missing mapper fail when the prototype bean is created rather
    // than on the first request.
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    TokenMatcher.State state = context.getAttributes().get(TokenMatcher.State.class);
    String packageId = state.getTokens().get("package_id");

    // Retrieve the package versions through the repository facet.
    NugetV3HostedFacet packageVersionFacet = context.getRepository().facet(NugetV3HostedFacet.class);
    AvailableVersions packageVersions = packageVersionFacet.getPackageVersions(packageId);

    // A package the facet knows but that has zero versions is treated the same as an unknown one,
    // so a client never receives an empty list with status 200.
    if (packageVersions != null && !packageVersions.getVersions().isEmpty()) {
      final Response.Builder builder = new Response.Builder()
        .status(new Status(true, HttpStatus.OK));

      // The body is always added here, HEAD requests included, unlike the service index handler,
      // which skips it for HEAD.
      builder.payload(toPayload(packageVersions));
      return builder.build();
    }
    else {
      return new Response.Builder()
        .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
        .build();
    }
  }

  /**
   * Convert the given AvailableVersions to payload.
   *
   * @param packageVersions The AvailableVersions to transform to payload.
   * @return A payload of the given AvailableVersions.
   */
  private Payload toPayload(final AvailableVersions packageVersions) throws IOException {
    // A serialization failure propagates as an IOException out of handle rather than becoming an
    // error response.
    return new StringPayload(
      objectMapper.writeValueAsString(packageVersions),
      "application/json");
  }
}
