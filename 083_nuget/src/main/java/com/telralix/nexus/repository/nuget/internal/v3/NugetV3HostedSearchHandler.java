/*
 * Answers NuGet v3 search requests on a hosted repository. The request parameters become a
 * NugetV3SearchParam, and the repository's NugetV3SearchFacet runs the search.
 * NugetV3HostedSearchResponseProcessor turns the results, total count and repository URL into a
 * SearchResponse, which is returned as JSON with status 200. A ValidationErrorsException thrown
 * inside the try becomes a 400 response instead.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.v3.models.SearchResponse;

import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.rest.ValidationErrorXO;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@ConditionalOnEdition(pro = true, cloud = true, community = true)
public class NugetV3HostedSearchHandler
    implements Handler
{
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetV3HostedSearchHandler(final ObjectMapper objectMapper) {

    this.objectMapper = objectMapper;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {

    // Parsed outside the try, so anything build throws propagates to the caller instead of
    // becoming a 400.
    NugetV3SearchParam searchParam = NugetV3SearchParam.build(context.getRequest().getParameters());

    try {
      NugetV3SearchFacet searchFacet = context.getRepository().facet(NugetV3SearchFacet.class);

      NugetV3SearchResult searchResult = searchFacet.search(searchParam);

      SearchResponse searchResponse = NugetV3HostedSearchResponseProcessor.process(
          context.getRepository().getUrl(),
          searchResult.getResults(),
          searchResult.getTotalCount()
      );

      String json = objectMapper.writeValueAsString(searchResponse);

      return new Response.Builder()
          .status(Status.success(HttpStatus.OK))
          .payload(new StringPayload(json, "application/json"))
          .build();
    }
    catch (ValidationErrorsException e) {
      // All validation messages are joined into one reason, one per line; two errors give "first"
      // and "second" on separate lines.
      String message = e.getValidationErrors().stream()
          .map(ValidationErrorXO::getMessage)
          .collect(Collectors.joining("\n"));

      // The 400 carries the message only in its status and has no payload.
      return new Response.Builder().status(Status.failure(HttpStatus.BAD_REQUEST, message)).build();
    }
  }
}
