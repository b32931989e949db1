/*
 * Builds the blocked-download reply for repositories whose format is "cargo": a 403 whose reason
 * and plain-text UTF-8 body both carry the report message unchanged.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generate response for Cargo
 */
@Component
@Qualifier("CargoFirewallReportHandler")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class CargoFirewallReportHandler
    implements FirewallReportHandler
{
  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    // Matches on the format alone and ignores the request and message; calling equals on the
    // literal means a null format gives false instead of throwing.
    return "cargo".equals(repositoryFormat);
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    return new Response.Builder()
        .status(Status.failure(403, message))
        .payload(new StringPayload(message, "text/plain; charset=utf-8"));
  }
}
