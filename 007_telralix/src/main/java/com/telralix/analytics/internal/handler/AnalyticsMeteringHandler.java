/*
 * Meters requests by format, repository type and status-code family. On entry the handler flags
 * the request context, so a context passing through again is metered only by its first call. After
 * the rest of the pipeline returns, that call builds a meter name and marks it on a gauge shared
 * through the registry. Metering errors are logged and the response is still returned. reset drops
 * the gauge, and the next metered request creates a new one.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.metrics.FormatTypeResponseCodeMeterGauge;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Qualifier(AnalyticsMeteringHandler.METERING_HANDLER)
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsMeteringHandler
    extends ComponentSupport
    implements Handler, AnalyticsMarker
{
  public static final String FORMAT_REQ_RATES = "format_request_rates";

  /**
   * The full registry name is "nexus.analytics.format_request_rates".
   */
  public static final String FORMAT_REQ_RATE_GAUGE_NAME = "nexus.analytics." + FORMAT_REQ_RATES;

  public static final String METERING_HANDLER = "nexus.analytics.meteringHandler";

  // mark flag to prevent marking re-processed request contexts twice
  private static final String MARKED = FORMAT_REQ_RATE_GAUGE_NAME + ".marked";

  private final MetricRegistry metricRegistry;

  @Autowired
  public AnalyticsMeteringHandler(final MetricRegistry metricRegistry) {
    this.metricRegistry = checkNotNull(metricRegistry);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // mark the entry into the pipeline unless it's already been marked
    final boolean shouldMark = !context.getAttributes().contains(MARKED);
    if (shouldMark) {
      context.getAttributes().set(MARKED, true);
    }

    // Proceeds before marking because the status comes from the response; if this throws, nothing
    // is marked and the exception propagates.
    Response response = context.proceed();
    try {
      if (shouldMark) {
        mark(context, response);
      }
    }
    catch (Exception e) {
      log.error("Error metering request", e);
    }
    return response;
  }

  @Override
  public void reset() {
    metricRegistry.remove(FORMAT_REQ_RATE_GAUGE_NAME);
  }

  private void mark(final Context context, final Response response) {
    final Type type = context.getRepository().getType();
    final Format format = context.getRepository().getFormat();
    // Combines format, type and status family, for example a 404 gives the family "4xx".
    final String meterName = FormatTypeResponseCodeMeterGauge.named(
        format.getValue(),
        type.getValue(),
        getStatusFamily(response.getStatus().getCode()));
    // The gauge is fetched or created by name on each request, so metering resumes after reset.
    final FormatTypeResponseCodeMeterGauge gauge = metricRegistry.gauge(
        FORMAT_REQ_RATE_GAUGE_NAME,
        FormatTypeResponseCodeMeterGauge::new);
    gauge.mark(meterName);
  }

  private String getStatusFamily(final int status) {
    // Integer division keeps the hundreds digit: 200 gives "2xx" and 503 gives "5xx". Any code
    // below 100, such as 0 or a negative value, gives a group of 0 or less and so "unknown".
    final int group = status / 100;
    if (group > 0) {
      return group + "xx";
    }
    return "unknown";
  }
}
