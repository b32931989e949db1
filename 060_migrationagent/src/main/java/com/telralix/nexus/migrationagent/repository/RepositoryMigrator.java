/*
 * Defines the contract for a migrator bound to one repository: binding it with init, running or
 * cancelling a scan, recording changes and turning them into details, looking up content, and
 * reporting status and a progress log. ProgressEntry holds one log line with the time it was
 * created.
 */
package com.telralix.nexus.migrationagent.repository;

import java.util.Queue;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.proxy.item.ContentLocator;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Repository migrator.
 *
 */
public interface RepositoryMigrator
{
  void init(Repository repository);

  Repository getRepository();

  String getToken();

  void scan() throws Exception;

  boolean isScanning();

  void cancel();

  boolean isCanceled();

  void record(ChangeType type, StorageItem item) throws Exception;

  ChangeDetail extract(ChangeRecord change) throws Exception;

  /**
   * Returns null when there is no content for the path.
   */
  @Nullable
  ContentLocator content(String path) throws Exception;

  String getStatus();

  Queue<ProgressEntry> getProgressLog();

  /**
   * An entry in the progress log.
   *
   */
  static class ProgressEntry
  {
    /**
     * Captured when the entry is constructed, not when it is read or printed.
     */
    private final DateTime timestamp = DateTime.now();

    private final String message;

    public ProgressEntry(final String message, final Object... args) {
      // Formatting runs only when arguments are passed, so a message containing '%' with no
      // arguments is kept verbatim. For example, ("Scanned %d items", 5) becomes "Scanned 5
      // items".
      if (args == null || args.length == 0) {
        this.message = message;
      } else {
        this.message = String.format(message, args);
      }
    }

    public DateTime getTimestamp() {
      return timestamp;
    }

    public String getMessage() {
      return message;
    }

    @Override
    public String toString() {
      return String.format("%s: %s", timestamp, message);
    }
  }

}
