/*
 * Stand-in for the host's metrics: the registry the parts of the server record their counters, meters,
 * timers, histograms and gauges in, and the "usage" registry of the content usage counters.
 */
package org.sonatype.nexus.internal.metrics;

import com.codahale.metrics.MetricRegistry;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class MetricsConfiguration
{
  @Bean
  @Primary
  public MetricRegistry metricRegistry() {
    return new MetricRegistry();
  }

  @Bean
  @Qualifier("usage")
  public MetricRegistry usageMetricRegistry() {
    return new MetricRegistry();
  }
}
