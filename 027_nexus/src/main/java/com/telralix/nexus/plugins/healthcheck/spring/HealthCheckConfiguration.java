/*
 * Spring configuration that, under its edition condition, registers a ScanWriterFactory bean.
 */
package com.telralix.nexus.plugins.healthcheck.spring;

import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class HealthCheckConfiguration {

  @Bean
  @Scope("prototype")
  public ScanWriterFactory scanWriterFactory() {
    return new ScanWriterFactory();
  }
}
