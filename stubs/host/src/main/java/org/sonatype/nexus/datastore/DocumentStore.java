/*
 * Stand-in for the host's configuration tables: what the host keeps (repositories, blob stores, tasks,
 * capabilities, security, realms, e-mail, HTTP client, LDAP servers, the key-value store, secrets) is saved by the
 * host's registries when it changes, and read back at start, as JSON documents by kind and id in one table of the
 * data store (host_document). A document holds an object's fields; a field of an abstract type of the server names
 * its class; a secret is kept as its id, an entity id as its value, an amount of time in milliseconds, a date and
 * time as ISO text.
 */
package org.sonatype.nexus.datastore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class DocumentStore
{
  private final DataSessionSupplier sessionSupplier;

  private final ObjectMapper mapper;

  private DocumentDAO dao;

  public DocumentStore(final DataSessionSupplier sessionSupplier, final ObjectProvider<SecretsService> secretsService) {
    this.sessionSupplier = sessionSupplier;
    SimpleModule module = new SimpleModule();
    module.addSerializer(Secret.class, serializer(Secret::getId));
    module.addDeserializer(Secret.class, deserializer(id -> secretsService.getObject().from(id)));
    module.addSerializer(EntityId.class, serializer(EntityId::getValue));
    module.addDeserializer(EntityId.class, deserializer(DetachedEntityId::new));
    module.addSerializer(Time.class, serializer(time -> String.valueOf(time.toMillis())));
    module.addDeserializer(Time.class, deserializer(millis -> Time.millis(Long.parseLong(millis))));
    this.mapper = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .setDefaultTyping(new AbstractTypes())
        .registerModule(new com.fasterxml.jackson.datatype.jsr310.JavaTimeModule())
        .registerModule(module);
  }

  /**
   * Saves the object as the document of the kind and id, in place of the one saved before.
   */
  public synchronized void save(final String kind, final String id, final Object document) {
    String json;
    try {
      json = mapper.writeValueAsString(document);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (dao().update(kind, id, json) == 0) {
      dao().create(kind, id, json);
    }
  }

  public synchronized void delete(final String kind, final String id) {
    dao().delete(kind, id);
  }

  /**
   * The documents of the kind by id, read as the type, in the order they were first saved.
   */
  public synchronized <T> Map<String, T> browse(final String kind, final Class<T> type) {
    Map<String, T> documents = new LinkedHashMap<>();
    for (DocumentDAO.Document document : dao().browse(kind)) {
      try {
        documents.put(document.getId(), mapper.readValue(document.getDocument(), type));
      }
      catch (IOException e) {
        throw new UncheckedIOException("Document " + kind + " " + document.getId() + " cannot be read", e);
      }
    }
    return documents;
  }

  /**
   * The document of the kind and id read as the type, empty when there is none.
   */
  public <T> java.util.Optional<T> read(final String kind, final String id, final Class<T> type) {
    return java.util.Optional.ofNullable(browse(kind, type).get(id));
  }

  private DocumentDAO dao() {
    if (dao == null) {
      dao = sessionSupplier.access(DocumentDAO.class, Map.of());
    }
    return dao;
  }

  private interface Text<T>
  {
    String of(T value);
  }

  private interface Parse<T>
  {
    T from(String text);
  }

  private static <T> JsonSerializer<T> serializer(final Text<T> text) {
    return new JsonSerializer<>()
    {
      @Override
      public void serialize(final T value, final JsonGenerator generator, final SerializerProvider provider)
          throws IOException
      {
        generator.writeString(text.of(value));
      }
    };
  }

  private static <T> JsonDeserializer<T> deserializer(final Parse<T> parse) {
    return new JsonDeserializer<>()
    {
      @Override
      public T deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        return parse.from(parser.getValueAsString());
      }
    };
  }

  /**
   * Names the class of a value whose field is of an abstract type of the server (not a secret or an entity id).
   */
  private static class AbstractTypes
      extends ObjectMapper.DefaultTypeResolverBuilder
  {
    AbstractTypes() {
      super(ObjectMapper.DefaultTyping.NON_CONCRETE_AND_ARRAYS, LaissezFaireSubTypeValidator.instance);
      init(JsonTypeInfo.Id.CLASS, null);
      inclusion(JsonTypeInfo.As.PROPERTY);
    }

    @Override
    public boolean useForType(final JavaType type) {
      Class<?> raw = type.getRawClass();
      return !type.isContainerType() && (raw.isInterface() || Modifier.isAbstract(raw.getModifiers()))
          && raw != Secret.class && raw != EntityId.class
          && (raw.getName().startsWith("org.sonatype.") || raw.getName().startsWith("com.telralix."));
    }
  }
}
