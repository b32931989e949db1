/*
 * Registers SwiftStoresProvider as a Spring bean-definition registry post-processor.
 */
package com.telralix.nexus.bootstrap.swift;

import com.telralix.nexus.repository.swift.internal.store.SwiftStoresProvider;

import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Swift bootstrap.
 */
@Configuration
public class SwiftConfiguration
{
  /**
   * The method is static so Spring can create the post-processor early, before this configuration
   * class itself is instantiated.
   */
  @Bean
  public static BeanDefinitionRegistryPostProcessor swiftStoresProvider() {
    return new SwiftStoresProvider();
  }
}
