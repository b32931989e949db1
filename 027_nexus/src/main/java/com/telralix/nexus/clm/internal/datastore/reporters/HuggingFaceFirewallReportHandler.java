/*
 * Handles the "huggingface" format by reporting a block as a 403 with two headers: X-Error-Code
 * set to "GatedRepo" and X-Error-Message set to the report message. addHeaders carries the same
 * two headers over from an upstream response into an outgoing header map.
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

@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("HuggingFaceFirewallReportHandler")
public class HuggingFaceFirewallReportHandler
    implements FirewallReportHandler
{

  private static final String X_ERROR_CODE = "X-Error-Code";
  private static final String X_ERROR_MESSAGE = "X-Error-Message";

  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    return "huggingface".equals(repositoryFormat);
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    int statusCode = 403;
    // The message also becomes the status reason, so it travels both there and in the
    // X-Error-Message header.
    return new Response.Builder()
        .status(Status.failure(statusCode, message))
        .header(X_ERROR_CODE, "GatedRepo")
        .header(X_ERROR_MESSAGE, message);
  }

  @Override
  public void addHeaders(final HttpResponse httpResponse, final ListMultimap<String, String> headers) {
    // Each header is copied only when present, and only its first value. put appends to the
    // multimap, so any value already stored under the same name stays alongside the new one.
    if (httpResponse.containsHeader(X_ERROR_CODE)) {
      headers.put(X_ERROR_CODE, httpResponse.getFirstHeader(X_ERROR_CODE).getValue());
    }
    if (httpResponse.containsHeader(X_ERROR_MESSAGE)) {
      headers.put(X_ERROR_MESSAGE, httpResponse.getFirstHeader(X_ERROR_MESSAGE).getValue());
    }
  }
}
