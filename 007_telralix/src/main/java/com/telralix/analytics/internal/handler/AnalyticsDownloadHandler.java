/*
 * Download case of the byte counting. It supplies the base handler with its counter prefix and the
 * rule for which responses count.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.MetricRegistry;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Optional;

import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Measures bytes downloaded from the repository by format.
 * Only successful GET requests with a known payload size are counted.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsDownloadHandler extends AnalyticsBytesTransferredHandler
{

  @Autowired
  public AnalyticsDownloadHandler(final MetricRegistry metricRegistry)
  {
    // Counters become "bytes_downloaded_by_format_" followed by the format value.
    super(metricRegistry, "bytes_downloaded_by_format");
  }

  @Override
  protected Optional<Payload> isValidRequestType(final Request request, final Response response)
  {
    final String action = request.getAction();
    final Payload payload = response.getPayload();
    // All four checks must pass, for example a successful GET whose payload size is 1024 adds
    // 1024. A HEAD, a failed status, a missing payload or a size of -1 yields empty. The null
    // check comes before getSize so that a missing payload cannot throw.
    if (
        "GET".equals(action)
            && response.getStatus().isSuccessful()
            && payload != null
            && payload.getSize() != -1L
    )
    {
      return Optional.of(payload);
    }
    return Optional.empty();
  }
}
