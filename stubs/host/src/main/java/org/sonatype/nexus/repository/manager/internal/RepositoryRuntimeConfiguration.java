/*
 * Stand-in for the host's shared JSON beans that repository formats take: a Gson and a Jackson ObjectMapper (also
 * the one of the repository configuration).
 */
package org.sonatype.nexus.repository.manager.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RepositoryRuntimeConfiguration
{
  @Bean
  public Gson gson() {
    return new Gson();
  }

  @Bean
  @Qualifier("repository-configuration")
  public ObjectMapper objectMapper() {
    return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }
}
