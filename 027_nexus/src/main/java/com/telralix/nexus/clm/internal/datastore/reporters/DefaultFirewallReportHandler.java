/*
 * Supplies the fallback reply used when no format-specific handler applies: a bare 403 whose
 * reason is the report message, with no body or extra headers.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Default reporter for remaining formats
 */
@Component
@Qualifier("DefaultFirewallReportHandler")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class DefaultFirewallReportHandler
    implements FirewallReportHandler
{

  /**
   * Equals this class's qualifier. The manager drops the bean registered under this name from its
   * lookup map, so the always-true match below cannot shadow specific handlers.
   */
  public static final String DEFAULT_FIREWALL_REPORTER = "DefaultFirewallReportHandler";

  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    return true;
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    int statusCode = 403;
    return new Response.Builder()
        .status(Status.failure(statusCode, message));
  }
}
