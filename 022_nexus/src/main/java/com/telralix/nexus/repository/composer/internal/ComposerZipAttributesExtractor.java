package com.telralix.nexus.repository.composer.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.stereotype.Component;

/**
 * Extracts and cleans up whitelisted attributes from a composer.json file inside a zip file.
 */
@Component
@Singleton
public class ComposerZipAttributesExtractor
    extends ComponentSupport
{
  public static final String COMPOSER_JSON = "composer.json";

  /**
   * Parse the composer.json file inside the zip and remove non-whitelisted values.
   *
   * @param blob the binary zip file that contains the composer.json
   * @return a map containing composer attributes with the values being strings
   */
  public Map<String, Object> getAttributes(final @NotNull TempBlob blob) {
    Map<String, Object> attributes = extractMetadataFromComposerJson(blob);

    // Empty means no composer.json entry was found or it failed to parse.
    if (attributes.isEmpty()) {
      return attributes;
    }

    // Null results are filtered first because Collectors.toMap rejects null values; keys are
    // unique since they come from a key set.
    return attributes.keySet().stream()
        .map(e -> Pair.of(e,ComposerAttributesParser.parse(attributes,e)))
        .filter(pair -> !Objects.isNull(pair.getRight()))
        .collect(Collectors.toMap(Pair::getLeft,Pair::getRight));
  }

  private Map<String, Object> extractMetadataFromComposerJson(final TempBlob blob) {
    ObjectMapper objectMapper = new ObjectMapper();
    try (final ZipInputStream zipInputStream = new ZipInputStream(blob.get())) {
      ZipEntry entry;
      while ((entry = zipInputStream.getNextEntry()) != null) {
        // The first entry whose name ends with composer.json wins, at any depth in the archive;
        // later matches are ignored.
        if (entry.getName().endsWith(COMPOSER_JSON) && !entry.isDirectory()) {
          TypeReference<Map<String, Object>> typeReference = new TypeReference<>() {};
          // Reads only the current entry's bytes; returning inside the try still closes the zip
          // stream.
          return objectMapper.readValue(zipInputStream, typeReference);
        }
      }
    }
    catch (IllegalArgumentException | IOException e) {
      log.error("Error parsing composer.json", e);
    }
    return Collections.emptyMap();
  }
}
