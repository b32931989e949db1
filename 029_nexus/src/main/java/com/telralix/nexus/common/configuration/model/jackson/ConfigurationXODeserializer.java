/*
 * Reads a generic ConfigurationXO by finding the ConfigurationSource whose type id equals the
 * JSON's "configurationTypeId" and then binding the node to that source's own XO class. Every
 * ConfigurationSource bean is injected as a list, and the shared "siesta" ObjectMapper is taken
 * from its provider. start() runs in the SERVICES lifecycle phase and registers this bean on that
 * mapper for the ConfigurationXO type. After that, a read of a ConfigurationXO-typed value through
 * the mapper dispatches here.
 */
package com.telralix.nexus.common.configuration.model.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.source.ConfigurationSource;
import org.sonatype.nexus.rest.jackson2.internal.ObjectMapperProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;

/**
 * Prepares {@link ObjectMapper} to deserialize {@link ConfigurationXO} to a matching {@link ConfigurationSource} (by configurationType) in order to
 * utilize the specific deserializer for the subclass of the ConfigurationXO associated with that ConfigurationSource
 */
@Component
@Scope("singleton")
@ManagedLifecycle(phase = SERVICES)
public class ConfigurationXODeserializer extends JsonDeserializer<ConfigurationXO> implements Lifecycle
{
  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationXODeserializer.class);

  /**
   * All source beans, searched in list order on each read; each one's getConfigurationTypeId() is
   * the key matched against the JSON.
   */
  private final List<ConfigurationSource> configurationSources;

  private final ObjectMapper objectMapper;

  @Autowired
  public ConfigurationXODeserializer(
      final List<ConfigurationSource> configurationSources,
      @Qualifier("siesta") final ObjectMapperProvider objectMapperProvider)
  {
    this.configurationSources = configurationSources;
    this.objectMapper = objectMapperProvider.get();
  }

  @Override
  public ConfigurationXO deserialize(
      final JsonParser jsonParser,
      final DeserializationContext deserializationContext)
      throws IOException
  {
    JsonNode node = jsonParser.getCodec().readTree(jsonParser);
    // The node must contain "configurationTypeId"; for example "blobstore_list" selects the blob
    // store source.
    String type = node.get("configurationTypeId").asText();

    // The stream is lazy and ends in findFirst, so only the first source whose id matches is
    // bound. If no source matches, the result is null rather than an error.
    return this.configurationSources.stream()
        .filter(configurationSource -> configurationSource.getConfigurationTypeId().equals(type))
        .map(configurationSource -> {
          // The check covers the class each source reports, such as BlobStoreConfigurationListXO
          // for "blobstore_list".
          if (ConfigurationXO.class.isAssignableFrom(configurationSource.getConfigurationXOType())) {
            try {
              // That class is bound directly, so its own deserializer is used instead of this one.
              return jsonParser.getCodec().treeToValue(node, configurationSource.getConfigurationXOType());
            }
            catch (IOException e) {
              // A lambda passed to map cannot throw the checked IOException, so the error is
              // wrapped and carries the type id.
              throw new RuntimeException("Failed to deserialize configuration of type " + type, e);
            }
          }
          // A matching source whose XO class is not a ConfigurationXO ends the read instead of
          // letting later sources be tried.
          throw new IllegalArgumentException(
              "Configuration source " + configurationSource.getConfigurationTypeId()
                  + " does not support ConfigurationXO");
        }).findFirst().orElse(null);
  }

  @Override
  public void start() throws Exception {
    LOG.debug("Registering ConfigurationXO deserializer");
    objectMapper.registerModules(new SimpleModule().addDeserializer(
        ConfigurationXO.class,
        this
    ));
  }

  @Override
  public void stop() throws Exception {
  }
}
