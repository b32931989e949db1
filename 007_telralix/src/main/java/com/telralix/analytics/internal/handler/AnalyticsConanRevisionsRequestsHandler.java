/*
 * Counts every request that reaches this handler and then hands control onward. The count is held
 * in an atomic integer, read through a gauge and zeroed by reset.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier("nexus.analytics.conan.revisionsRequestsHandler")
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsConanRevisionsRequestsHandler
    extends ComponentSupport
    implements Handler, AnalyticsMarker
{
  /**
   * Atomic because the singleton is shared by concurrent requests.
   */
  private final AtomicInteger requestsCount = new AtomicInteger(0);

  @Gauge(name = "nexus.analytics.conan_revisions_requests_count", absolute = true)
  public int getRequestsCount() {
    // Reads the current total since the last reset.
    return requestsCount.get();
  }

  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // Incremented before proceeding, so a request is counted even if a later handler throws.
    requestsCount.incrementAndGet();
    return context.proceed();
  }

  @Override
  public void reset() {
    // Restarts the count at zero.
    requestsCount.set(0);
  }

}
