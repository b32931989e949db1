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

/**
 * A handler that counts the total number of bytes uploaded through successful POST or PUT requests.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsUploadHandler
    extends AnalyticsBytesTransferredHandler
{
  @Autowired
  public AnalyticsUploadHandler(final MetricRegistry metricRegistry) {
    // This base name must match the "bytes_uploaded_by_format_" prefix that
    // BytesTransferredAnalyticsMarker reads and removes.
    super(metricRegistry, "bytes_uploaded_by_format");
  }

  @Override
  protected Optional<Payload> isValidRequestType(final Request request, final Response response) {
    String action = request.getAction();
    Payload payload = request.getPayload();

    // The action match is case-sensitive here and leaves out PATCH. A payload size of -1 means the
    // size is unknown, so that upload adds nothing.
    if (("POST".equals(action) || "PUT".equals(action)) && // must be POST or PUT
        response.getStatus().isSuccessful() && // request must succeed
        payload != null && payload.getSize() != -1) { // valid payload, with an actual size
      return Optional.of(payload);
    }

    return Optional.empty();
  }
}
