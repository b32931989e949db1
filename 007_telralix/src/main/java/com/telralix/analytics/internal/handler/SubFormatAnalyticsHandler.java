/*
 * Marks the repository's sub format on every request that reaches this handler. It looks up the
 * repository's FormatFacet, calls markSubFormat and then passes the request on. The downstream
 * response is returned unchanged.
 */
package com.telralix.analytics.internal.handler;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.FormatFacet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A handler that retrieves the {@link FormatFacet} and marks the sub format.
 */
@Component
@Qualifier(SubFormatAnalyticsHandler.SUB_FORMAT_ANALYTICS_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class SubFormatAnalyticsHandler
    implements Handler
{
  /**
   * Qualifier value for this bean; it is package-private, so only classes in this package can
   * refer to the constant.
   */
  static final String SUB_FORMAT_ANALYTICS_HANDLER = "nexus.analytics.subFormatHandler";
  
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    final Repository repository = context.getRepository();

    // Marking happens before proceed, so it takes place whether the rest of the chain succeeds or
    // throws.
    FormatFacet formatFacet = repository.facet(FormatFacet.class);

    formatFacet.markSubFormat();

    return context.proceed();
  }
}
