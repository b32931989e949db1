package com.telralix.nexus.repository.cargo.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads, merges and writes sparse index files: one JSON object per line, one line per crate version.
 */
public final class ManifestUtils
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private ManifestUtils() {
  }

  /**
   * Blank lines are skipped; the stream is closed.
   */
  public static List<CargoManifest> readInManifestFile(final InputStream in) throws IOException {
    List<CargoManifest> manifests = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        if (!line.isBlank()) {
          manifests.add(MAPPER.readValue(line, CargoManifest.class));
        }
      }
    }
    return manifests;
  }

  /**
   * One line per version, in the order first seen: a version listed again (by a later group member) is dropped.
   */
  public static List<CargoManifest> mergeManifests(final List<CargoManifest> manifests) {
    Map<String, CargoManifest> byVersion = new LinkedHashMap<>();
    for (CargoManifest manifest : manifests) {
      byVersion.putIfAbsent(manifest.vers, manifest);
    }
    return new ArrayList<>(byVersion.values());
  }

  public static String writeManifestFile(final List<CargoManifest> manifests) throws IOException {
    StringBuilder file = new StringBuilder();
    for (CargoManifest manifest : manifests) {
      file.append(MAPPER.writeValueAsString(manifest)).append('\n');
    }
    return file.toString();
  }
}
