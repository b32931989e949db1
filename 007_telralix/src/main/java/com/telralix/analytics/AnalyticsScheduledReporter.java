/*
 * Lifecycle reporter contract: whether it runs, whether and when it last reported, and an
 * immediate report.
 */
package com.telralix.analytics;

import org.joda.time.DateTime;
import org.sonatype.goodies.lifecycle.Lifecycle;

public interface AnalyticsScheduledReporter
    extends Lifecycle
{
  boolean isStarted();

  boolean hasReported();

  DateTime lastReportTime();

  void reportNow();
}
