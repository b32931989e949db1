package com.telralix.nexus.exportimport.internal;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.DeploymentAccess;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.CREATE;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * This support adds a delta file handling for imports.
 */
public class DeltaFileServiceSupport
    extends ComponentSupport
{
  private static final String READ_ERROR = "Unable to read delta file {}.";

  private static final String WRITE_ERROR = "Unable to write to delta file {}.";

  /**
   * Replaces the "/.nexus/" segment of an attributes path to form the default delta file folder.
   */
  private static final String NEXUS_NXRM_IMPORT_EXPORT_TASK_FOLDER = "/.nexus/nxrm-import-export-task/";

  protected final DeploymentAccess deploymentAccess;

  private final String fileNamePattern;

  private String deltaFileName;

  /**
   * In-memory cache for delta file entries to reduce file I/O during import operations.
   * Lazily initialized to avoid memory overhead when not needed.
   */
  private volatile Map<String, Long> deltaFileCache;

  /**
   * Path of the delta file currently loaded in cache.
   * Used to invalidate cache when importing to a different location.
   */
  private volatile String cachedDeltaFilePath;

  public DeltaFileServiceSupport(final DeploymentAccess deploymentAccess, final String fileNamePattern) {
    this.deploymentAccess = checkNotNull(deploymentAccess);
    this.fileNamePattern = checkNotNull(fileNamePattern);
  }

  /**
   * Delta file name is constructed from the file name pattern and the deployment id.
   *
   * @return name of the delta file
   */
  @VisibleForTesting
  public String deltaFileName() {
    // Formatted from the pattern and deployment id on first use, then reused for every delta file.
    if (deltaFileName == null) {
      deltaFileName = String.format(fileNamePattern, deploymentAccess.getId());
    }

    return deltaFileName;
  }

  /**
   * For attributes file /src/.nexus/a/b.jar, an existing /src/.nexus/a/<deltaFileName> is used.
   * Otherwise the result is /src/.nexus/nxrm-import-export-task/a/<deltaFileName>. Backslashes
   * become '/' first so Windows paths also match "/.nexus/".
   */
  protected File deltaFile(final File attributesFile) {
    File oldDeltaFile = new File(attributesFile.getParentFile(), deltaFileName());

    if (oldDeltaFile.exists()) {
      // A delta file left in the parent folder by a pre-existing file based import is reused.
      return oldDeltaFile;
    }

    // Otherwise the delta file lives under .nexus/nxrm-import-export-task
    String path = attributesFile.getAbsolutePath().replace("\\", "/")
        .replace("/.nexus/", NEXUS_NXRM_IMPORT_EXPORT_TASK_FOLDER);
    // Keeps the directory part up to and including the last '/'.
    return new File(path.substring(0, path.lastIndexOf("/") + 1), deltaFileName());
  }

  /**
   * Writes a delta file entry of format `[asset_file_name]/[lastmodified in milliseconds from epoch time]`
   * to the delta file associated with the attributes file. If the entry already exists, it is updated
   * with the new timestamp. If not, it is appended.
   *
   * Uses the in-memory cache, when it is loaded, to skip writes of entries that are already up-to-date.
   *
   * @param assetFile the asset file
   * @param attributesFile the associated attributes file location
   * @param timestamp a lastmodified timestamp in milliseconds from epoch time
   */
  public void appendToDeltaFile(final File assetFile, final File attributesFile, final long timestamp) {
    File deltaFile = deltaFile(attributesFile);
    String fileName = assetFile.getName();

    try {
      // Use in-memory cache to reduce file I/O
      boolean absentFromCache = false;
      if (deltaFileCache != null) {
        // Check cache first - if timestamp matches, skip write (already up-to-date)
        Long cachedTimestamp = deltaFileCache.get(fileName);
        absentFromCache = cachedTimestamp == null;
        // A matching cached timestamp means the file already records this value, so nothing is
        // written.
        if (cachedTimestamp != null && cachedTimestamp == timestamp) {
          // Entry already up-to-date, no need to write
          return;
        }

        // Update cache immediately to acknowledge the change
        deltaFileCache.put(fileName, timestamp);
      }

      if (!deltaFile.exists()) {
        // Ensure parent directories exist before creating the file
        Files.createDirectories(deltaFile.getParentFile().toPath());
        // File doesn't exist, create it with the entry
        doAppend(fileName, timestamp, deltaFile);
      } else {
        // File exists, check if key already exists
        // The cache is used to avoid unnecessary file reads when the entry does not exist
        if (absentFromCache) {
          // Cache lacked the entry, so the file has none either; append it
          doAppend(fileName, timestamp, deltaFile);
          return;
        }

        // Read all lines, update the entry if it exists, or append if it doesn't
        List<String> lines = new ArrayList<>(Files.readAllLines(deltaFile.toPath(), UTF_8));
        boolean found = false;

        for (int i = 0; i < lines.size(); i++) {
          // Matching on "name/" keeps "a.jar" from matching "a.jar.sha1/..." lines. Only the first
          // matching line is replaced.
          if (lines.get(i).startsWith(fileName + "/")) {
            // Update the existing entry with the new timestamp
            String newLine = fileName + "/" + timestamp;
            lines.set(i, newLine);
            found = true;
            break;
          }
        }

        if (found) {
          // Entry was found and updated, write all lines back to the file
          Files.write(deltaFile.toPath(), lines);
        } else {
          // Entry doesn't exist, append it
          doAppend(fileName, timestamp, deltaFile);
        }
      }
    } catch (IOException e) {
      // The stack trace is logged only at debug level; otherwise only the message is.
      if(log.isDebugEnabled()) {
        log.error(TASK_LOG_ONLY, WRITE_ERROR, deltaFile.getAbsolutePath(), e);
      } else {
        log.error(TASK_LOG_ONLY, WRITE_ERROR + " {}", deltaFile.getAbsolutePath(), e.getMessage());
      }
    }
  }

  /**
   * Writes one "name/timestamp" line, e.g. "foo.jar/1234". CREATE with APPEND makes the file if it
   * is missing.
   */
  protected void doAppend(final String assetName, final long timestamp, final File deltaFile) throws IOException {
    String line = assetName + "/" + timestamp + System.lineSeparator();

    Files.write(deltaFile.toPath(), line.getBytes(UTF_8), CREATE, StandardOpenOption.APPEND);
  }

  /**
   * Lazily loads delta file entries into in-memory cache.
   * Called before each delta file lookup.
   *
   * Optimization: Only invalidates cache if the delta file path has changed,
   * allowing cache reuse across multiple operations when importing to the same location.
   *
   * @param deltaFile the delta file to load into cache
   */
  private void loadDeltaFileCache(final File deltaFile) {
    // Check if we need to initialize or invalidate cache
    String deltaFilePath = deltaFile.getAbsolutePath();

    // One cache serves one delta file at a time. Moving to a different path discards it and
    // reloads from disk.
    if (deltaFileCache == null || cachedDeltaFilePath == null || !cachedDeltaFilePath.equals(deltaFilePath)) {
      // Initialize new cache or invalidate old cache for different path
      deltaFileCache = new ConcurrentHashMap<>();
      cachedDeltaFilePath = deltaFilePath;

      // Load from file
      if (deltaFile.exists()) {
        try (Stream<String> lines = Files.lines(deltaFile.toPath(), UTF_8)) {
          lines.forEach(line -> {
            int separatorIndex = line.indexOf('/');
            // Lines with no '/', a leading '/', or nothing after it are skipped silently. The
            // split is at the first '/'. A later line for the same name overwrites an earlier one,
            // so the newest appended value wins.
            if (separatorIndex > 0 && separatorIndex < line.length() - 1) {
              String fileName = line.substring(0, separatorIndex);
              try {
                long timestamp = Long.parseLong(line.substring(separatorIndex + 1));
                deltaFileCache.put(fileName, timestamp);
              } catch (NumberFormatException e) {
                // Malformed entry, skip it
                log.warn(TASK_LOG_ONLY, "Skipping malformed delta file entry: {}", line);
              }
            }
          });
          log.debug(TASK_LOG_ONLY, "Loaded {} entries from delta file {}", deltaFileCache.size(), deltaFile.getAbsolutePath());
        } catch (IOException e) {
          // On a read error the cache stays loaded with whatever was read before the failure.
          // Later lookups answer from it rather than from the file.
          log.error(TASK_LOG_ONLY, READ_ERROR + " {}", deltaFile.getAbsolutePath(), e.getMessage());
        }
      }
    }
    // Cache already exists for this path, reuse it
  }

  /**
   * Clears the in-memory delta file cache.
   * Should be called when import session completes to prevent memory leaks.
   */
  public void clearDeltaFileCache() {
    // The next lookup reloads from disk. Appends made before then bypass the cache.
    deltaFileCache = null;
    cachedDeltaFilePath = null;
  }

  /**
   * Checks if the asset file exists in the associated delta file. It will compare values between the asset
   * file's timestamp and the delta entry for that asset file. If the values match the asset file is a duplicate
   * else false.
   *
   * Uses lazy-loaded in-memory cache to reduce individual file reads.
   * Cache is reused across operations when importing to the same delta file location.
   *
   * @param assetFile the asset file
   * @param attributesFile the associated attributes file location
   * @param timestamp a given lastmodified timestamp in milliseconds from epoch time
   * @return a true if asset file entry exists in the delta file, else false
   */
  public boolean isAlreadyInDeltaFile(final File assetFile, final File attributesFile, final long timestamp) {
    File deltaFile = deltaFile(attributesFile);

    // Lazily load cache on first delta file read (cache is reused if path hasn't changed)
    loadDeltaFileCache(deltaFile);

    // If cache is available, use it for O(1) lookups
    if (deltaFileCache != null) {
      Long cachedTimestamp = deltaFileCache.get(assetFile.getName());
      if (cachedTimestamp == null) {
        // Entry doesn't exist in cache
        return false;
      }
      // Entry exists - check if timestamp matches
      return cachedTimestamp == timestamp;
    }

    // Fallback to file-based lookup if cache not available
    if (deltaFile.exists()) {
      try (Stream<String> lines = Files.lines(deltaFile.toPath(), UTF_8)) {
        String lookup = lines
            .filter(l -> l.startsWith(assetFile.getName() + "/"))
            .findFirst()
            .orElse(null);

        //check the actual timestamp
        if (lookup != null) {
          // The fallback uses the first matching line. A malformed value throws
          // NumberFormatException from here.
          long lastTimestamp = Long.parseLong(lookup.substring(lookup.indexOf('/') + 1));
          return lastTimestamp == timestamp;
        }
      } catch (IOException e) {
        if (log.isDebugEnabled()) {
          log.error(TASK_LOG_ONLY, READ_ERROR, deltaFile.getAbsolutePath(), e);
        } else {
          log.error(TASK_LOG_ONLY, READ_ERROR + " {}", deltaFile.getAbsolutePath(), e.getMessage());
        }
      }
    }

    // A missing or unreadable delta file means the asset is treated as not yet imported.
    return false;
  }
}
