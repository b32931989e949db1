/*
 * Replies to blocked Conan downloads with a 403 and the report message as a text/plain body.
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

@Component
@Qualifier("ConanFirewallReportHandler")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ConanFirewallReportHandler
    implements FirewallReportHandler
{
  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    // Applies to the "conan" format only, whatever the request or message.
    return "conan".equals(repositoryFormat);
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    return new Response.Builder()
        .status(Status.failure(403))
        .payload(new StringPayload(message, "text/plain"));
  }
}
