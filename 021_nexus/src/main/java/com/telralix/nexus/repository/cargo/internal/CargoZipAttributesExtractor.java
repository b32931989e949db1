/*
 * Reads a crate, a gzip-compressed tar, entry by entry until it reaches the Cargo.toml under the
 * "{name}-{version}/" directory. It parses that entry as TOML and returns name, version and the
 * listed [package] values as an ordered map. A blob that cannot be read as a gzipped tar, and an
 * archive without that entry, both end in IllegalArgumentException.
 */
package com.telralix.nexus.repository.cargo.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.stereotype.Component;

/**
 * Reads the attributes of a crate (a gzipped tar) from its "{name}-{version}/Cargo.toml".
 */
@Component
@Singleton
public class CargoZipAttributesExtractor
{
  /**
   * Only these [package] keys are copied, in this order after name and version; any other key is
   * ignored.
   */
  private static final List<String> PACKAGE_KEYS = List.of("description", "license", "authors", "homepage",
      "repository", "documentation", "keywords", "categories");

  private final TomlMapper mapper = new TomlMapper();

  /**
   * The crate's name and version with the [package] values of PACKAGE_KEYS it has; a blob that is no crate of
   * that name and version is refused.
   */
  public Map<String, Object> extractAttributes(final TempBlob blob, final String name, final String version)
      throws IOException
  {
    // The exact entry name required: "serde" with "1.0.0" gives "serde-1.0.0/Cargo.toml", and an
    // entry in any other directory does not match.
    String manifest = name + "-" + version + "/Cargo.toml";
    try (InputStream in = blob.get();
         TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
      for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
        if (manifest.equals(entry.getName())) {
          // readAllBytes reads only the current entry. Without a [package] table the node is
          // missing, so every has() is false and just name and version are returned.
          JsonNode cargoPackage = mapper.readTree(tar.readAllBytes()).path("package");
          Map<String, Object> attributes = new LinkedHashMap<>();
          attributes.put("name", name);
          attributes.put("version", version);
          for (String key : PACKAGE_KEYS) {
            if (cargoPackage.has(key)) {
              attributes.put(key, mapper.convertValue(cargoPackage.get(key), Object.class));
            }
          }
          return attributes;
        }
      }
    }
    catch (IOException e) {
      // A corrupt or non-gzip blob surfaces here as IOException and is reported as a bad archive.
      throw new IllegalArgumentException("Not a crate archive: " + e.getMessage(), e);
    }
    // Reached when the archive ends without the expected entry.
    throw new IllegalArgumentException("Crate has no " + manifest);
  }
}
