/*
 * Adds transferred payload sizes to counters kept per repository format. The handler first lets
 * the rest of the pipeline build the response. It then asks the subclass whether the request and
 * response qualify and, if so, adds the payload size to a counter named from the constant and the
 * format. Recording errors are logged at debug only, and the response is returned unchanged.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Abstract handler to DRY up similar implementations for handlers counting transferred bytes per format
 */
public abstract class AnalyticsBytesTransferredHandler
    extends ComponentSupport
    implements ContributedHandler
{
  /**
   * Counter name prefix; with a format value of npm, "bytes_downloaded_by_format" yields the
   * counter "bytes_downloaded_by_format_npm".
   */
  private final String analyticsConstant;

  private final MetricRegistry metricRegistry;

  protected AnalyticsBytesTransferredHandler(final MetricRegistry metricRegistry,
                                             final String analyticsConstant)
  {
    this.metricRegistry = checkNotNull(metricRegistry);
    this.analyticsConstant = analyticsConstant;
  }

  /**
   * Returns the payload whose size should be counted, or empty to skip. It sees the finished
   * response.
   */
  protected abstract Optional<Payload> isValidRequestType(final Request request, final Response response);

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Proceeds first because the status and payload size are known only after the downstream
    // handlers run.
    Response response = context.proceed();
    try {
      final Request request = context.getRequest();
      isValidRequestType(request, response).ifPresent(payload -> {
        final Repository repository = context.getRepository();
        final Format format = repository.getFormat();
        // The registry creates the counter on first use and returns the same one for later
        // requests of that format.
        final Counter counter = metricRegistry.counter(analyticsConstant + "_" + format.getValue());
        counter.inc(payload.getSize());
      });
    }
    catch (Exception e) {
      log.debug("Failed to record request analytics", e);
    }
    return response;
  }

}
