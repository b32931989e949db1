// Stand-in for the container-image scanner's CustomUtils (outside scanner library): path and JSON helpers.
package com.telralix.insight.scan.container.image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class CustomUtils
{
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  private CustomUtils() {
  }

  /**
   * Turns both '/' and '\' into the separator of this platform.
   */
  public static String normalizePathSeparators(final String path) {
    return path.replace('\\', '/').replace('/', File.separatorChar);
  }

  /**
   * Reads a JSON array of {@code type}; anything else fails with an IOException.
   */
  public static <T> List<T> unmarshalList(final byte[] json, final Class<T> type) throws IOException {
    return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
  }

  public static <T> T readJsonValue(final InputStream in, final Class<T> type) throws IOException {
    return MAPPER.readValue(in, type);
  }
}
