/*
 * Counts successful Swift requests in SwiftAnalyticsService after the rest of the handler chain
 * has produced a response. Requests for repositories of other formats pass straight through and
 * are never counted.
 */
package com.telralix.nexus.repository.swift.internal.proxy;

import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.analytics.SwiftAnalyticsService;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SwiftAnalyticsHandler
    extends ComponentSupport
    implements ContributedHandler
{
  private final SwiftAnalyticsService analyticsService;

  @Autowired
  public SwiftAnalyticsHandler(final SwiftAnalyticsService analyticsService) {
    this.analyticsService = analyticsService;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    if (!isSwiftRepository(context)) {
      return context.proceed();
    }

    // Counting happens only after proceed returns, so an exception from later handlers propagates
    // and nothing is recorded.
    Response response = context.proceed();

    if (response.getStatus().isSuccessful()) {
      String action = context.getRequest().getAction();

      // GET counts as a read and PUT, POST or PATCH as a write; other actions such as HEAD or
      // DELETE count as neither.
      if ("GET".equalsIgnoreCase(action)) {
        analyticsService.recordReadRequest();
      } else if ("PUT".equalsIgnoreCase(action) || "POST".equalsIgnoreCase(action) || "PATCH".equalsIgnoreCase(action)) {
        analyticsService.recordWriteRequest();
      }

      AssetKind assetKind = context.getAttributes().get(AssetKind.class);
      // Counted separately from read and write, so a successful GET of a package archive records
      // both a read and a download; a missing AssetKind attribute never counts.
      if (assetKind == AssetKind.PACKAGE_ARCHIVE) {
        analyticsService.recordDownload();
      }
    }

    return response;
  }

  private boolean isSwiftRepository(final Context context) {
    return "swift".equals(context.getRepository().getFormat().getValue());
  }
}
