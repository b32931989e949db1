/*
 * Checks Swift package uploads. validate confirms the blob opens as a ZIP with at least one entry.
 * The coordinate methods check scope, name and version against SwiftConstants limits and SemVer
 * parsing. Each failure surfaces as the checked SwiftPackageValidationException, so callers handle
 * a single exception type.
 */
package com.telralix.nexus.repository.swift.internal.hosted;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SwiftPackageValidator {

  private static final byte[] ZIP_SIGNATURE = {0x50, 0x4B, 0x03, 0x04};

  /**
   * The cause-taking constructor keeps the underlying ZIP or I/O error attached.
   */
  public static class SwiftPackageValidationException extends Exception {
    public SwiftPackageValidationException(String message) {
      super(message);
    }

    public SwiftPackageValidationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Only the first entry is read, and no entry's contents are inspected here. Both streams are
   * closed by try-with-resources.
   */
  public void validate(TempBlob tempBlob) 
      throws SwiftPackageValidationException {
    
    try (InputStream is = tempBlob.get();
         ZipInputStream zis = new ZipInputStream(is)) {
      
      ZipEntry entry = zis.getNextEntry();
      
      // ZipInputStream returns null when it finds no entry header, which covers both an empty
      // archive and non-ZIP input such as a plain text file.
      if (entry == null) {
        throw new SwiftPackageValidationException(
            "Uploaded file is not a valid ZIP archive or is empty");
      }

      log.debug("File is a valid ZIP archive with entry: {}", entry.getName());

    } catch (ZipException e) {
      log.warn("ZIP validation failed: {}", e.getMessage());
      throw new SwiftPackageValidationException(
          "Uploaded file is not a valid ZIP archive: " + e.getMessage(), e);
    } catch (IOException e) {
      log.error("Failed to read ZIP file: {}", e.getMessage());
      throw new SwiftPackageValidationException(
          "Failed to read uploaded file: " + e.getMessage(), e);
    }
  }

  public void validatePackageName(String name) throws SwiftPackageValidationException {
    if (name == null || name.isEmpty()) {
      throw new SwiftPackageValidationException("Package name is required and cannot be empty");
    }

    // Length is checked before the pattern, so an over-long name reports the length error even if
    // its characters are also invalid.
    if (name.length() > SwiftConstants.MAX_NAME_LENGTH) {
      throw new SwiftPackageValidationException(
          String.format("Invalid package name '%s': exceeds maximum length of %d characters",
              name, SwiftConstants.MAX_NAME_LENGTH));
    }

    // matches() requires the whole string to fit NAME_PATTERN, not just a prefix.
    if (!SwiftConstants.NAME_PATTERN.matcher(name).matches()) {
      throw new SwiftPackageValidationException(
          String.format("Invalid package name '%s': must start with a letter and contain only " +
              "alphanumeric characters, hyphens, and underscores", name));
    }

    log.debug("Package name validation successful: {}", name);
  }

  public void validateScope(String scope) throws SwiftPackageValidationException {
    if (scope == null || scope.isEmpty()) {
      throw new SwiftPackageValidationException("Scope is required and cannot be empty");
    }

    if (scope.length() > SwiftConstants.MAX_NAME_LENGTH) {
      throw new SwiftPackageValidationException(
          String.format("Invalid scope '%s': exceeds maximum length of %d characters",
              scope, SwiftConstants.MAX_NAME_LENGTH));
    }

    // Scope follows same rules as package name
    if (!SwiftConstants.NAME_PATTERN.matcher(scope).matches()) {
      throw new SwiftPackageValidationException(
          String.format("Invalid scope '%s': must start with a letter and contain only " +
              "alphanumeric characters, hyphens, and underscores", scope));
    }

    log.debug("Scope validation successful: {}", scope);
  }

  public void validateVersion(String version) throws SwiftPackageValidationException {
    if (version == null || version.isEmpty()) {
      throw new SwiftPackageValidationException("Version is required and cannot be empty");
    }

    try {
      // Only the parse matters and its result is discarded. "1.0.0" and "2.1.3-beta.1" pass, while
      // "1.0" or "v1.0.0" throw and are turned into a validation exception.
      Version.valueOf(version);
      log.debug("Version validation successful: {}", version);
    } catch (IllegalArgumentException | ParseException e) {
      throw new SwiftPackageValidationException(
          String.format("Invalid version '%s': must conform to SemVer 2.0.0 " +
              "(MAJOR.MINOR.PATCH[-prerelease][+build]). Examples: '1.0.0', " +
              "'2.1.3-beta.1', '1.0.0+build.123'. Error: %s", version, e.getMessage()));
    }
  }

  /**
   * The first invalid value throws, so a bad scope hides any problem with the name or version.
   */
  public void validateCoordinates(String scope, String name, String version) 
      throws SwiftPackageValidationException {
    validateScope(scope);
    validatePackageName(name);
    validateVersion(version);

    log.debug("All coordinates validated successfully: scope='{}', name='{}', version='{}'", 
        scope, name, version);
  }

  /**
   * True whenever the Optional holds content, whatever that content is; an empty Optional means no
   * duplicate.
   */
  public boolean isDuplicateContent(Optional<Content> existingContent) {
    return existingContent.isPresent();
  }
}
