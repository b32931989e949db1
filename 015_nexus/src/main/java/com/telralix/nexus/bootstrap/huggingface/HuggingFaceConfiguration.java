/*
 * Declares a Spring configuration whose single static bean method creates a
 * HuggingFaceStoresProvider instance for the application context.
 */
package com.telralix.nexus.bootstrap.huggingface;

import com.telralix.nexus.repository.huggingface.datastore.internal.store.HuggingFaceStoresProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HuggingFaceConfiguration
{
  @Bean
  public static HuggingFaceStoresProvider huggingFaceStores() {
    return new HuggingFaceStoresProvider();
  }
}
