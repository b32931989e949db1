package com.telralix.nexus.exportimport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for import: they check the source directory and map each file to its path
 * relative to it and to its .nexus attribute file.
 */
public class RepositoryImportHelper {

  private static final Logger log = LoggerFactory.getLogger(RepositoryImportHelper.class);

  private static String ARTIFACTORY_METADATA_FOLDER_SUFFIX = "artifactory-metadata";

  private RepositoryImportHelper() {
    // hide constructor
  }

  /**
   * Throws ValidationError unless the normalized path is an existing directory. On Windows it must
   * also start with a drive letter or be a UNC path. A null argument fails inside normalizePath.
   */
  public static void validateSourceDirectory(String sourceDirectory) {
    // Normalize path and handle Windows paths
    log.debug("Starting validation of source directory: '{}'", sourceDirectory);
    String normalizedSourceDir = normalizePath(sourceDirectory);
    log.debug("Normalized source directory: '{}'", normalizedSourceDir);
    checkWindowsPath(normalizedSourceDir);
    log.debug("Windows path validation completed for: '{}'", normalizedSourceDir);

    File dir = new File(normalizedSourceDir);
    log.debug("Created File object: absolutePath='{}', canonicalPath='{}'(attempt)", 
        dir.getAbsolutePath(), safeGetCanonicalPath(dir));
    
    boolean exists = dir.exists();
    boolean isDirectory = dir.isDirectory();
    log.debug("File system checks - exists: {}, isDirectory: {}, canRead: {}", 
        exists, isDirectory, dir.canRead());
    
    if (!exists || !isDirectory) {
      log.error("Source directory validation failed - path: '{}', normalized: '{}', exists: {}, isDirectory: {}, absolutePath: '{}'", 
          sourceDirectory, normalizedSourceDir, exists, isDirectory, dir.getAbsolutePath());
      throw new ValidationError("Specified path does not exist or is not a directory");
    }
    log.info("Source directory validation successful: '{}' (original: '{}')", normalizedSourceDir, sourceDirectory);
  }

  /**
   * Rejects a file if its name or any segment of its path starts with a dot. This means a path
   * that holds a "." or ".." segment, such as ./repo/a.jar, is also rejected.
   */
  public static boolean isFileImportable(File file, boolean skipArtifactoryMetadata) {
    // Skip hidden files and folders (including .nexus)
    if (file.getName().startsWith(".")) {
      return false;
    }

    String path = file.getPath();
    if (path != null) {
      // Normalize path separators
      path = path.replace('\\', '/');
      // Check each path segment for hidden folders
      String[] segments = path.split("/");
      for (String segment : segments) {
        if (!segment.isEmpty() && segment.startsWith(".") && !segment.equals(file.getName())) {
          return false;
        }
      }
    }

    // Skip files whose parent folder ends with artifactory-metadata
    if (skipArtifactoryMetadata && file.getParent() != null && file.getParent()
        .endsWith(ARTIFACTORY_METADATA_FOLDER_SUFFIX)) {
      // The test is on the whole parent path string, so a parent named old-artifactory-metadata is
      // also skipped.
      return false;
    }

    return true;
  }

  /**
   * Returns the path relative to the source directory, with no leading slash. For example, source
   * /data/repo and path /data/repo/a/b.jar give a/b.jar. The source directory itself gives an
   * empty string.
   */
  public static String parseFilePath(String path, String sourceDirectory) {
    // Normalize paths and handle Windows paths
    String normalizedPath = normalizePath(path);
    String normalizedSourceDir = normalizePath(sourceDirectory);

    // On Windows, the source directory must have a drive letter or be a UNC path
    checkWindowsPath(normalizedSourceDir);

    // Both sides are normalized first, so separators, "..", and trailing slashes don't affect the
    // prefix test.
    if (!normalizedPath.startsWith(normalizedSourceDir)
        || (normalizedPath.length() > normalizedSourceDir.length() && !normalizedSourceDir.endsWith("/")
            && normalizedPath.charAt(normalizedSourceDir.length()) != '/')) {
      throw new ValidationError("Path must be within the source directory");
    }
    String result = normalizedPath.substring(normalizedSourceDir.length());
    if (result.startsWith("/")) {
      result = result.substring(1);
    }
    return result;
  }

  /**
   * Normalizes a file system path by converting separators and removing redundant elements. Handles both Windows and Unix
   * paths, including UNC paths.
   *
   * @param path The path to normalize
   * @return The normalized path
   */
  protected static String normalizePath(String path) {
    // For example, on Unix /data//repo/./a/../b/ becomes /data/repo/b. A null path always throws
    // NullPointerException.
    log.debug("Normalizing path: '{}'", path);
    
    // Handle UNC paths on Windows
    boolean isUncPath = isWindows() && (path.startsWith("\\\\") || path.startsWith("//"));
    
    // Replace backslashes with forward slashes
    String normalized = path.replace('\\', '/');

    // The // prefix is taken off before Path normalization and put back afterwards, so the result
    // always keeps its double-slash start.
    if (isUncPath) {
      // UNC path: normalize everything after //
      String withoutPrefix = normalized.substring(2);
      Path normalizedPath = Paths.get(withoutPrefix).normalize();
      normalized = "//" + normalizedPath.toString().replace('\\', '/');
    } else {
      // Normalize the path using Path normalization
      normalized = Paths.get(normalized).normalize().toString().replace('\\', '/');
    }
    
    // Remove trailing slash if present
    if (normalized.length() > 1 && normalized.endsWith("/")) {
      // The length check leaves a bare "/" root intact.
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    
    log.debug("Path normalization result: '{}' -> '{}' (UNC: {})", path, normalized, isUncPath);
    return normalized;
  }

  private static boolean isWindows() {
    String osName = System.getProperty("os.name");
    boolean isWin = osName.toLowerCase().startsWith("win");
    log.debug("OS detection - os.name: '{}', isWindows: {}", osName, isWin);
    return isWin;
  }

  private static void checkWindowsPath(String normalizedSourceDir) {
    boolean isWindowsOS = isWindows();
    log.debug("Windows path check - OS detected as Windows: {}, path: '{}'", isWindowsOS, normalizedSourceDir);
    
    if (isWindowsOS) {
      // Windows system - must have either drive letter or UNC path
      boolean isDriveLetter = normalizedSourceDir.matches("^[a-zA-Z]:.*$");
      // A single leading slash followed by at least two segments also counts as UNC here.
      boolean isUncPath = normalizedSourceDir.matches("^/[^/]+/.*$") || // UNC after normalization
          normalizedSourceDir.matches("^//[^/]+/.*$") || // UNC with double slashes
          normalizedSourceDir.matches("^\\\\\\\\[^\\\\]+\\\\.*$"); // Original UNC
      
      log.debug("Windows path analysis - isDriveLetter: {}, isUncPath: {}", isDriveLetter, isUncPath);
      
      if (!isDriveLetter && !isUncPath) {
        log.error("Windows path validation failed - path '{}' must be either a drive letter path (C:\\...) or UNC path (\\\\server\\share\\...)", normalizedSourceDir);
        throw new ValidationError("Path must include a drive letter or be a UNC path on Windows");
      }
      
      log.debug("Windows path validation passed for: '{}'", normalizedSourceDir);
    }
  }

  public static String toNxrm2AttributePath(String path, String sourceDirectory) {
    return attributePath(path, sourceDirectory, ".nexus", "attributes");
  }

  public static String toAttributePath(String path, String sourceDirectory) {
    return attributePath(path, sourceDirectory, ".nexus");
  }

  /**
   * Create nexus attributes file path
   */
  private static String attributePath(String path, String sourceDirectory, String... subDirectories) {
    StringBuilder newPath = new StringBuilder();
    newPath.append(normalizePath(sourceDirectory));
    Arrays.stream(subDirectories).forEach(subDirectory -> {
      newPath.append("/").append(subDirectory);
    });
    newPath.append("/").append(parseFilePath(path, sourceDirectory));

    // getAbsolutePath resolves a relative source directory against the working directory.
    return new File(newPath.toString()).getAbsolutePath();
  }

  /**
   * Returns milliseconds since the epoch. Throws IOException if the file can't be read, for
   * example when it doesn't exist.
   */
  public static long getLastUpdatedTimestamp(File file) throws IOException {
    return Files.getLastModifiedTime(file.toPath()).toMillis();
  }

  /**
   * Safely gets canonical path for logging, returning error message if it fails.
   *
   * @param file The file to get canonical path for
   * @return Canonical path or error message
   */
  private static String safeGetCanonicalPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      log.debug("Could not get canonical path for '{}': {}", file.getAbsolutePath(), e.getMessage());
      return "<unable to resolve>";
    }
  }

  /**
   * Unchecked, so validation failures pass through callers that don't declare them.
   */
  public static class ValidationError extends RuntimeException {
    public ValidationError(String message) {
      super(message);
    }
  }
}
