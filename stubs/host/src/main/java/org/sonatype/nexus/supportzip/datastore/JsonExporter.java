/*
 * Stand-in for the host's support archive: a plugin's data kept as JSON in a file of the archive (an object, or
 * a list of records); properties the read type lacks are ignored.
 */
package org.sonatype.nexus.supportzip.datastore;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.goodies.common.ComponentSupport;

public abstract class JsonExporter
    extends ComponentSupport
{
  private static final ObjectMapper MAPPER =
      new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  protected void exportObjectToJson(final Object object, final File file) throws IOException {
    MAPPER.writeValue(file, object);
  }

  protected <T> Optional<T> importObjectFromJson(final File file, final Class<T> type) throws IOException {
    if (!file.exists()) {
      return Optional.empty();
    }
    return Optional.ofNullable(MAPPER.readValue(file, type));
  }

  protected void exportToJson(final List<?> records, final File file) throws IOException {
    MAPPER.writeValue(file, records);
  }

  protected <T> List<T> importFromJson(final File file, final Class<T> type) throws IOException {
    if (!file.exists()) {
      return List.of();
    }
    return MAPPER.readValue(file, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
  }
}
