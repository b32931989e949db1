/*
 * Registers the Cargo store provider with Spring so the Cargo stores exist before other beans are
 * created.
 */
package com.telralix.nexus.bootstrap.cargo;

import com.telralix.nexus.repository.cargo.internal.store.CargoStoresProvider;

import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CargoConfiguration
{
  /**
   * The method is static so Spring can run this registry post-processor without first building the
   * configuration class instance.
   */
  @Bean
  public static BeanDefinitionRegistryPostProcessor cargoStoresProvider() {
    return new CargoStoresProvider();
  }
}
