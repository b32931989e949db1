/*
 * Registers the Docker store providers as Spring beans.
 */
package com.telralix.nexus.bootstrap.docker;

import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerForeignLayersProvider;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerStoresProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DockerConfiguration
{
  /**
   * Declaring these bean methods static lets Spring create the providers without first creating
   * this configuration class.
   */
  @Bean
  public static DockerStoresProvider dockerStores() {
    return new DockerStoresProvider();
  }

  @Bean
  public static DockerForeignLayersProvider dockerForeignLayerStores() {
    return new DockerForeignLayersProvider();
  }
}
