/*
 * Registers the Go stores provider as a Spring bean that post-processes the bean definition
 * registry.
 */
package com.telralix.nexus.bootstrap.golang;

import com.telralix.nexus.repository.golang.datastore.internal.store.GoStoresProvider;

import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration that registers the Go stores provider.
 */
@Configuration
public class GoConfiguration
{
  /**
   * Declared static so Spring can create this registry post-processor without first instantiating
   * the configuration class.
   */
  @Bean
  public static BeanDefinitionRegistryPostProcessor goStoresProvider() {
    return new GoStoresProvider();
  }
}
