/*
 * Builds one shared Jackson ObjectMapper for reading attribute data and returns that same instance
 * from get. Unknown JSON properties are ignored. Dates use the prefixed DATE_PATTERN. Any value
 * whose target type is plain Object goes to AssetAttributeMapObjectDeserializer, which receives
 * the same pattern.
 */
package com.telralix.nexus.exportimport;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.importtask.AssetAttributeMapObjectDeserializer;

import jakarta.inject.Singleton;

import java.text.SimpleDateFormat;

import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true, community = true)
@Singleton
@Component
public class ObjectMapperProvider {

  /**
   * The quoted literal prefix is part of the pattern, so formatted dates carry it and parsing
   * expects it.
   */
  public static final String DATE_PATTERN = "'nxrm-date-'yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  private final ObjectMapper objectMapper;

  public ObjectMapperProvider() {
    objectMapper = new ObjectMapper();
    objectMapper.setDateFormat(new SimpleDateFormat(DATE_PATTERN));
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    SimpleModule module = new SimpleModule("DateConverter");
    // Registering for Object.class routes untyped values, such as map entries, through this
    // deserializer, which is given the same pattern as the mapper's date format.
    module.addDeserializer(Object.class, new AssetAttributeMapObjectDeserializer(DATE_PATTERN));
    objectMapper.registerModule(module);
  }

  public ObjectMapper get() {
    return objectMapper;
  }
}
