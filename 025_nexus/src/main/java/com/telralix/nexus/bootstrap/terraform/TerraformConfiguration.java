/*
 * Registers a TerraformStoresProvider as a Spring bean-definition post-processor, so it can add
 * bean definitions before ordinary beans are created.
 */
package com.telralix.nexus.bootstrap.terraform;

import com.telralix.nexus.repository.terraform.internal.store.TerraformStoresProvider;

import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TerraformConfiguration {
  /**
   * Static, so Spring can create the post-processor early without first instantiating this
   * configuration class.
   */
  @Bean
  public static BeanDefinitionRegistryPostProcessor terraformStoresProvider() {
    return new TerraformStoresProvider();
  }
}
