package com.telralix.nexus.scm.api.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Utilities to work with JSON serialisation and deserialisation of objects.
 */
public final class JsonUtils
{
  /**
   * One shared factory whose codec is set up once in the static block below, so every parse and
   * write in this class uses the same settings.
   */
  private static final MappingJsonFactory JSON = new MappingJsonFactory();

  static {
    // JSON properties with no matching field are skipped instead of failing, so replies carrying
    // extra fields still map onto the target class.
    JSON.getCodec().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    // Needed to read and write java.time types; without the module Jackson rejects them.
    JSON.getCodec().registerModule(new JavaTimeModule());
  }

  private JsonUtils() {
    // Not to be instantiated.
  }

  /**
   * Parse the given JSON string into an object of the given class. On fields in the JSON String that have not been defined in the object, the property will be ignored.
   *
   * @param value   String with JSON-representation of object.
   * @param toClass Class of target object.
   * @param <T>     Type of object to be parsed.
   * @return Fully reconstructed target object.
   * @throws IOException On I/O error parsing JSON.
   */
  public static <T> T parse(final String value, final Class<? extends T> toClass) throws IOException {
    // The parser reads one value and is then closed by try-with-resources.
    try (final JsonParser json = JSON.createParser(value)) {
      return json.readValueAs(toClass);
    }
  }

  /**
   * Parse the given JSON string into the target object, that is defined by the given type. On fields in the JSON String that have not been defined in the object, the property will be ignored.
   *
   * @param value   String with JSON-representation of object.
   * @param toClass Targeted type-reference of represented object.
   * @param <T> Type of object to be parsed.
   *
   * @return Fully reconstructed target object.
   *
   * @throws IOException On I/O error parsing JSON.
   */
  public static <T> T parse(final String value, final TypeReference<? extends T> toClass) throws IOException {
    try (final JsonParser json = JSON.createParser(value)) {
      return json.readValueAs(toClass);
    }
  }

  /**
   * Represent the given object as a JSON string.
   *
   * @param value Object to be represented as JSON String.
   * @return String with JSON-representation of object.
   */
  public static String toJson(final Object value) {
    try {
      return JSON.getCodec().writeValueAsString(value);
    } catch (final JsonProcessingException e) {
      // Rethrown unchecked so callers of toJson need no throws clause.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Retrieve the root JsonNode from the given JSON string.
   *
   * @param json String with JSON-representation of object.
   *
   * @return Root JsonNode of JSON Tree hierarchy.
   *
   * @throws IOException On I/O error parsing JSON.
   */
  public static JsonNode getRootNode(final String json) throws IOException {
    try (final JsonParser parse = JSON.createParser(json)) {
      return parse.readValueAsTree();
    }
  }
}
