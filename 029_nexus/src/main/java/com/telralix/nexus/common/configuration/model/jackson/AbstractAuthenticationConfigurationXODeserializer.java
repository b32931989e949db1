/*
 * Turns JSON for an abstract authentication configuration into one of its three concrete
 * subclasses, picked by the node's "type" text. The Spring container builds the bean with the
 * shared "siesta" ObjectMapper. When the lifecycle reaches the SERVICES phase, start() registers
 * the bean as that mapper's deserializer for the abstract type. From then on, any read of that
 * type through the mapper is routed into deserialize().
 */
package com.telralix.nexus.common.configuration.model.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.telralix.nexus.common.configuration.model.AbstractAuthenticationConfigurationXO;
import com.telralix.nexus.common.configuration.model.BearerTokenAuthenticationConfigurationXO;
import com.telralix.nexus.common.configuration.model.NtlmAuthenticationConfigurationXO;
import com.telralix.nexus.common.configuration.model.UsernameAuthenticationConfigurationXO;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.rest.jackson2.internal.ObjectMapperProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;

/**
 * Prepares {@link ObjectMapper} to deserialize {@link AbstractAuthenticationConfigurationXO} by switching on the
 * "type" field to utilize the correct subclass
 */
@Component
@Scope("singleton")
@ManagedLifecycle(phase = SERVICES)
public class AbstractAuthenticationConfigurationXODeserializer
    extends JsonDeserializer<AbstractAuthenticationConfigurationXO>
    implements Lifecycle
{
  private static final Logger LOG = LoggerFactory.getLogger(AbstractAuthenticationConfigurationXODeserializer.class);

  /**
   * The mapper this deserializer registers itself into; it is taken once from the provider and
   * kept for start().
   */
  private final ObjectMapper objectMapper;

  @Autowired
  public AbstractAuthenticationConfigurationXODeserializer(@Qualifier("siesta") final ObjectMapperProvider objectMapperProvider)
  {
    objectMapper = objectMapperProvider.get();
  }

  @Override
  public AbstractAuthenticationConfigurationXO deserialize(
      final JsonParser jsonParser,
      final DeserializationContext deserializationContext)
      throws IOException
  {
    // The whole object is read into a tree first, so it can be inspected for "type" and then bound
    // again as a subclass.
    JsonNode node = jsonParser.getCodec().readTree(jsonParser);
    // The input must carry a "type" field; its text alone decides the target class, and matching
    // is exact and case-sensitive.
    String type = node.get("type").asText();

    // The targets are concrete classes, and SimpleModule matches deserializers by exact class, so
    // binding them does not re-enter this method. For example, {"type":"ntlm",...} becomes an
    // NtlmAuthenticationConfigurationXO.
    return switch (type) {
      case "bearerToken" -> jsonParser.getCodec()
          .treeToValue(node, BearerTokenAuthenticationConfigurationXO.class);
      case "username" -> jsonParser.getCodec()
          .treeToValue(node, UsernameAuthenticationConfigurationXO.class);
      case "ntlm" -> jsonParser.getCodec().treeToValue(node, NtlmAuthenticationConfigurationXO.class);
      // Any other value, such as "basic", stops the read with an IllegalArgumentException naming
      // the value.
      default -> throw new IllegalArgumentException("Unsupported authentication configuration type: " + type);
    };
  }

  @Override
  public void start() throws Exception {
    LOG.debug("Registering AbstractAuthenticationConfigurationXO deserializer");
    // Until this runs, the mapper has no handler for the abstract type and cannot choose a
    // subclass for it.
    objectMapper.registerModules(new SimpleModule().addDeserializer(
        AbstractAuthenticationConfigurationXO.class,
        this
    ));
  }

  /**
   * Nothing is unregistered here, so the module stays on the mapper after stop.
   */
  @Override
  public void stop() throws Exception {
  }
}
