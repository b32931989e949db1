/*
 * Registers a post-processor that supplies Composer stores; the factory method is static so Spring
 * can call it without first creating this configuration bean.
 */
package com.telralix.nexus.bootstrap.composer;

import com.telralix.nexus.repository.composer.internal.store.ComposerStoresProvider;

import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ComposerConfiguration
{
  @Bean
  public static BeanDefinitionRegistryPostProcessor composerStoresProvider() {
    return new ComposerStoresProvider();
  }
}
