/*
 * Builds one Jackson ObjectMapper when the bean is created and returns that same instance from
 * get, so every caller shares its configuration.
 */
package com.telralix.nexus.exportimport;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true, community = true)
@Singleton
@Component
public class IsoDateObjectMapperProvider {

    private final ObjectMapper objectMapper;

    public IsoDateObjectMapperProvider() {
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Registers each Jackson module the service loader finds on the classpath, so which extra
        // types it handles depends on the runtime libraries.
        objectMapper.findAndRegisterModules();
    }

    public ObjectMapper get() {
        return objectMapper;
    }
}
