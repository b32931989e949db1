/*
 * Stand-in for the host's metrics: the one registry the parts of the server record their counters, meters,
 * timers and histograms in.
 */
package org.sonatype.nexus.internal.metrics;

import com.codahale.metrics.MetricRegistry;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricsConfiguration
{
  @Bean
  public MetricRegistry metricRegistry() {
    return new MetricRegistry();
  }
}
