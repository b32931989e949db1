// Stand-in for the outside scanner library: reads and writes JSON files, and reads JSON bytes.
package com.telralix.insight.brain.client;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils
{
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private JsonUtils() {
  }

  public static <T> T read(final File file, final Class<T> type) throws IOException {
    return MAPPER.readValue(file, type);
  }

  public static void write(final File file, final Object value) throws IOException {
    MAPPER.writeValue(file, value);
  }

  public static <T> T parse(final byte[] json, final Class<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }
}
