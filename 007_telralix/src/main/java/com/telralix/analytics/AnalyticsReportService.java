package com.telralix.analytics;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.internal.AnalyticsReport;

import org.sonatype.goodies.lifecycle.Lifecycle;

public interface AnalyticsReportService
    extends Lifecycle
{
  /**
   * Reports analytics to the Sonatype Phone Home Server.
   */
  void report(AnalyticsReport report);

  /**
   * Points reports at a different phone home server address; used by tests only.
   */
  @VisibleForTesting
  void overrideUrl(String phoneHomeServerUrl);
}
