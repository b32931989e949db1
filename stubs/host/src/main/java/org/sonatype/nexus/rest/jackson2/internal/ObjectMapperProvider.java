/*
 * Stand-in for the host's REST JSON mapping: the shared ObjectMapper of the REST layer (qualified "siesta"),
 * also handed to JAX-RS; properties a model lacks are ignored; Joda times are written and read.
 */
package org.sonatype.nexus.rest.jackson2.internal;

import javax.inject.Provider;
import javax.ws.rs.ext.ContextResolver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("siesta")
@javax.ws.rs.ext.Provider
public class ObjectMapperProvider
    implements Provider<ObjectMapper>, ContextResolver<ObjectMapper>
{
  private final ObjectMapper objectMapper = new ObjectMapper()
      .registerModule(new com.fasterxml.jackson.datatype.jsr310.JavaTimeModule())
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .registerModule(new JodaModule());

  @Override
  public ObjectMapper get() {
    return objectMapper;
  }

  @Override
  public ObjectMapper getContext(final Class<?> type) {
    return objectMapper;
  }
}
