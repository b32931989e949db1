/*
 * Reports blocked NuGet downloads as a 409 that carries the report message both as the status
 * reason and in an X-NuGet-Warning header. It also copies that header from upstream responses.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.google.common.collect.ListMultimap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.apache.http.HttpResponse;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generate response for NuGet proxy
 *
 */
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("NugetFirewallReportHandler")
public class NugetFirewallReportHandler
    implements FirewallReportHandler
{

  private static final String X_NUGET_WARNING = "X-NuGet-Warning";

  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    return "nuget".equals(repositoryFormat);
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    // This handler and the Composer one use 409, while the other handlers use 403.
    int statusCode = 409;
    return new Response.Builder()
        .status(Status.failure(statusCode, message))
        .header(X_NUGET_WARNING, message);
  }

  @Override
  public void addHeaders(final HttpResponse httpResponse, final ListMultimap<String, String> headers) {
    // Only the first upstream value is copied, and only when the header is present. The multimap
    // keeps any value already stored under the name.
    if (httpResponse.containsHeader(X_NUGET_WARNING)) {
      headers.put(X_NUGET_WARNING, httpResponse.getFirstHeader(X_NUGET_WARNING).getValue());
    }
  }
}
