package com.telralix.analytics;

/**
 * Marker interface used to designate Components that gather analytics information that should be emitted to the
 * Sonatype phone home server. Implementations should return actual consolidated data for analytics consumption.
 */
public interface AnalyticsMarker
{
  /**
   * For cache based analytics counters, reset the data aggregation after the report has been
   * successfully generated.
   */
  default void reset()
  {
    //intentionally empty
  }
}
