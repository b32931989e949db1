/*
 * Builds the blocked reply for the "go" format: a 403 with the report message as a UTF-8
 * plain-text body and a matching Content-Type header.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generate response for Go proxy
 */
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("GoFirewallReportHandler")
public class GoFirewallReportHandler
    implements FirewallReportHandler
{
  private static final Logger log = LoggerFactory.getLogger(GoFirewallReportHandler.class);

  public GoFirewallReportHandler() {
  }

  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    // Matches on the format string only; a null format yields false rather than an exception.
    return "go".equals(repositoryFormat);
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    // The status is set before the try, so if attaching the payload or header throws, the caller
    // still gets a 403 without a body. The failure is only logged.
    Response.Builder builder = new Response.Builder()
        .status(Status.failure(403));
    try {
      builder.payload(new StringPayload(message, "text/plain; charset=utf-8"))
          .header("Content-Type", new String[]{"text/plain; charset=utf-8"});
    }
    catch (Exception e) {
      log.error("Failed to generate plain text payload for Go firewall response", e);
    }
    return builder;
  }
}
