package com.telralix.nexus.bootstrap.healthcheck;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

/**
 * Configuration for health check.
 */
@Configuration
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ComponentScan(basePackages = { "com.telralix.insight.scan", "com.telralix.insight.rm"},
               excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*\\.cli(\\..*)?"),
               lazyInit = true)
public class HealthCheckConfiguration
{
}
