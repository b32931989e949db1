package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Exposes the service index.
 */
@Component
@Scope("prototype")
public class NugetHostedIndexServiceHandler
  implements Handler
{
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetHostedIndexServiceHandler(final ObjectMapper objectMapper) {
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
  }

  /**
   * Returns 200 with the index as JSON. When the facet yields no index it returns 500 naming the
   * repository, so a missing index is treated as a server fault rather than a 404.
   */
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Retrieve the service index through the repository facet.
    NugetV3ServiceIndexFacet serviceIndexFacet = context.getRepository().facet(NugetV3ServiceIndexFacet.class);
    ServiceIndex serviceIndex = serviceIndexFacet.getServiceIndex();

    if (serviceIndex != null) {
      final Response.Builder builder = new Response.Builder()
        .status(new Status(true, HttpStatus.OK));

      // Don't return a payload if the action is HEAD. Otherwise, return a payload.
      String action = context.getRequest().getAction();
      // A HEAD request still gets status 200 but carries no body, so the index is only serialized
      // for other actions.
      if (!"HEAD".equals(action)) {
        builder.payload(toPayload(serviceIndex));
      }
      return builder.build();
    }
    else {
      String errorString = String.format(
        "Internal error retrieving service index for repository %s.",
        context.getRepository().getName());

      return new Response.Builder()
        .status(new Status(false, 500, errorString))
        .build();
    }
  }

  /**
   * Convert the given index to payload.
   *
   * @param serviceIndex The service index to transform to payload.
   * @return A payload of the given service index.
   */
  private Payload toPayload(final ServiceIndex serviceIndex) throws IOException {
    // Serialization failures propagate as IOException out of handle instead of becoming an error
    // response.
    return new StringPayload(
      objectMapper.writeValueAsString(serviceIndex),
      "application/json");
  }
}
