package com.telralix.nexus.repository.swift.internal.hosted;

import com.telralix.nexus.repository.swift.internal.util.SwiftPackageMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.stereotype.Component;

/**
 * Extracts metadata from Swift packages.
 * Package name comes from URL scope/name parameters, not from archive.
 */
@Slf4j
@Component
public class SwiftPackageMetadataExtractor {

  /**
   * Checks only that the archive holds a Package.swift. Scope, name and version come from the
   * caller, never from the archive. A ZipException surfaces with the corrupted-archive message.
   * Any other read failure, including a missing manifest, surfaces as "Failed to verify
   * Package.swift".
   */
  public SwiftPackageMetadata extractMetadata(TempBlob tempBlob, String scope, String name, String version) {
    try (InputStream is = tempBlob.get();
         ZipInputStream zis = new ZipInputStream(is)) {
      
      boolean manifestFound = verifyManifestExists(zis);

      if (!manifestFound) {
        String errorMessage = "Invalid Swift package: Package.swift manifest not found in archive. " +
            "Swift packages must contain a Package.swift file at the root or in a subdirectory.";
        log.error(errorMessage);
        throw new IOException(errorMessage);
      }

      return createMetadata(scope, name, version);

    } catch (ZipException e) {
      String errorMessage = "Invalid or corrupted ZIP archive. Please ensure the file is a valid ZIP archive.";
      log.error(errorMessage);
      throw new RuntimeException(errorMessage, e);
    } catch (IOException e) {
      log.error("Failed to verify Package.swift in archive: {}", e.getMessage());
      throw new RuntimeException("Failed to verify Package.swift in archive", e);
    }
  }

  /**
   * Verify that Package.swift manifest exists in root or first-level subdirectory.
   * Accepts: "Package.swift" (root) or "Name/Package.swift" (first-level subdir only)
   * Rejects: "a/b/Package.swift" (too deep)
   */
  private boolean verifyManifestExists(ZipInputStream zis) throws IOException {
    ZipEntry entry;
    // A null entry marks the end of the archive and ends the loop. The first qualifying entry
    // stops the scan early.
    while (ObjectUtils.isNotEmpty(entry = zis.getNextEntry())) {
      String entryName = entry.getName();
      if (isRootLevelManifest(entryName)) {
        log.debug("Found Package.swift manifest at: {}", entryName);
        return true;
      }
      // Skips the rest of this entry's data before reading the next header.
      zis.closeEntry();
    }
    log.debug("Package.swift manifest not found in archive");
    return false;
  }

  /**
   * Create SwiftPackageMetadata from coordinates.
   * Uses URL parameters for scope, name, and version.
   */
  private SwiftPackageMetadata createMetadata(String scope, String name, String version) {
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("packageName", name);

    return SwiftPackageMetadata.builder()
        .scope(scope)
        .name(name)
        .version(version)
        .attributes(attributes)
        .build();
  }

  /**
   * Examples: "Package.swift" has 0 slashes and "Lib/Package.swift" has 1, so both pass.
   * "a/b/Package.swift" has 2 and fails.
   */
  public boolean isRootLevelManifest(String entryName) {
    if (!entryName.equals("Package.swift") && !entryName.endsWith("/Package.swift")) {
      return false;
    }
    
    // Count forward slashes to determine depth
    long separatorCount = entryName.chars().filter(ch -> ch == '/').count();
    
    // Root level (0 slashes) or first-level subdir (1 slash) are acceptable
    return separatorCount <= 1;
  }
}
