/*
 * Stand-in for the host's health checks: the registry of the health check beans, each under its qualifier (else its
 * bean name); a conditionally applied check that does not apply is left out.
 */
package org.sonatype.nexus.internal.metrics;

import java.util.Map;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import org.sonatype.nexus.systemchecks.ConditionallyAppliedHealthCheck;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

@Configuration
public class HealthCheckRegistrar
    implements SmartInitializingSingleton
{
  private final ConfigurableListableBeanFactory beanFactory;

  private final HealthCheckRegistry registry = new HealthCheckRegistry();

  public HealthCheckRegistrar(final ConfigurableListableBeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  @Bean
  public HealthCheckRegistry healthCheckRegistry() {
    return registry;
  }

  @Override
  public void afterSingletonsInstantiated() {
    for (Map.Entry<String, HealthCheck> check : beanFactory.getBeansOfType(HealthCheck.class).entrySet()) {
      if (check.getValue() instanceof ConditionallyAppliedHealthCheck conditional && !conditional.shouldApply()) {
        continue;
      }
      Qualifier qualifier = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(check.getValue()), Qualifier.class);
      registry.register(qualifier != null ? qualifier.value() : check.getKey(), check.getValue());
    }
  }
}
