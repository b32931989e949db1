/*
 * Buffers events per feed ID into staged files in a stage directory. On flush it closes each file
 * and moves it into a publish directory under a timestamped name. Writers are created lazily by
 * the configured FileEventFormat and kept until the next flush. A per-feed mutex serializes writes
 * to one feed, and a read-write lock lets adds share the read lock while flush takes the write
 * lock, so no add runs mid-publish.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.telralix.nexus.plugins.smartproxy.SmartProxyPlugin;
import com.telralix.nexus.plugins.smartproxy.event.feed.EventFeedSink;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.internal.Files;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.time.FastDateFormat;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.configuration.application.ApplicationDirectories;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.Mutex;
import org.sonatype.sisu.goodies.common.TestAccessible;
import org.sonatype.sisu.goodies.template.TemplateAccessible;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Event feed {@link EventFeedSink} which produces files.
 *
 */
@Named
public class FileSink
    extends ComponentSupport
    implements EventFeedSink
{
  @NonNls
  private static final String CPREFIX = SmartProxyPlugin.CONFIG_PREFIX + ".fileSink";

  private final FileEventFormat format;

  private final File stageDirectory;

  private final File publishDirectory;

  private final FastDateFormat dateFormat;

  public static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyyMMdd-HHmmss";

  private final ConcurrentMap<String, Mutex> feedLocks = Maps.newConcurrentMap();

  private final ConcurrentMap<String, FeedWriter> feedWriters = Maps.newConcurrentMap();

  private final ReadWriteLock flushLock = new ReentrantReadWriteLock();

  private volatile boolean closed = false;

  @Inject
  public FileSink(final ApplicationDirectories applicationDirectories,
                  final Map<String, FileEventFormat> formats,
                  final @Named(CPREFIX + ".dateFormat:-" + DEFAULT_DATE_FORMAT_PATTERN + "}") String dateFormat,
                  final @Assisted FileSinkCapabilityConfiguration config)
  {
    checkNotNull(config);

    // Format
    String formatId = checkNotNull(config.getFormat());
    // Formats are looked up by component name, so a config format of "basic" selects BasicFormat;
    // an unknown ID fails construction with a NullPointerException naming it.
    this.format = checkNotNull(formats).get(formatId);
    checkNotNull(format, "Unknown format: %s", config.getFormat());
    log.debug("Format: {} -> {}", formatId, format);

    // Stage dir
    File baseDir = applicationDirectories.getWorkDirectory();
    // Both directories are resolved against the Nexus work directory and created during
    // construction.
    this.stageDirectory = Files.resolve(baseDir, config.getStageDirectory());
    log.debug("Stage directory: {}", stageDirectory);
    Files.mkdir(stageDirectory);

    // Publish dir
    this.publishDirectory = Files.resolve(baseDir, config.getPublishDirectory());
    log.debug("Publish directory: {}", publishDirectory);
    Files.mkdir(publishDirectory);

    // Check if both stage and publish dirs are on the same file-system
    // If not then move/rename could fail
    try {
      // Publishing moves files by rename, which may fail across file systems; a mismatch, or a
      // failure to check, only logs a warning.
      if (!Files.isSameFileSystem(stageDirectory, publishDirectory)) {
        log.warn("Staging and publish directory are NOT on the same file-system; " +
            "This may cause problems when publishing staged feed files");
      }
    }
    catch (Exception e) {
      log.warn("Failed to determine if stage/publish directories are on the same file-system", e);
    }

    // Date format
    log.debug("Date format: {}", dateFormat);
    // The default pattern "yyyyMMdd-HHmmss" gives stamps of 8 date digits, a dash and 6 time
    // digits.
    this.dateFormat = FastDateFormat.getInstance(dateFormat);
  }

  @TemplateAccessible
  public FileEventFormat getFormat() {
    return format;
  }

  @TemplateAccessible
  public File getStageDirectory() {
    return stageDirectory;
  }

  @TemplateAccessible
  public int getStagedFileCount() {
    return Files.fileCount(stageDirectory);
  }

  @TemplateAccessible
  public File getPublishDirectory() {
    return publishDirectory;
  }

  @TemplateAccessible
  public int getPublishedFileCount() {
    return Files.fileCount(publishDirectory);
  }

  @TemplateAccessible
  public String getDateFormatPattern() {
    return dateFormat.getPattern();
  }

  /**
   * putIfAbsent gives every caller for a feed ID the same Mutex even when two threads race to
   * create it, and the losing Mutex is discarded; entries are kept for the life of the sink.
   */
  private Mutex getFeedLock(final String feedId) {
    Mutex newLock = new Mutex();
    Mutex oldLock = feedLocks.putIfAbsent(feedId, newLock);
    return (oldLock == null) ? newLock : oldLock;
  }

  /**
   * Check-then-put is not atomic by itself, but callers hold the feed's mutex and the flush lock,
   * so only one writer is created per feed.
   */
  private FeedWriter getFeedWriter(final String feedId) throws IOException {
    FeedWriter writer = feedWriters.get(feedId);
    if (writer == null) {
      writer = createFeedWriter(feedId);
      feedWriters.put(feedId, writer);
    }
    return writer;
  }

  private FeedWriter createFeedWriter(final String feedId) throws IOException {
    log.debug("Creating feed writer: {}", feedId);

    // The staged file is "<feedId>.<ext>", for example "central.txt" for feed central in the basic
    // format.
    File file = new File(stageDirectory, String.format("%s.%s", feedId, format.getFileExtension()));
    // An existing file is one that was not published, for example after a failed publish, so it is
    // reopened for appending instead of overwritten.
    boolean append = file.exists();
    if (append) {
      log.warn("Re-opening staged feed file: {}", file);
    }

    return format.createWriter(feedId, file, append);
  }

  @Override
  public void add(final String feedId, final EventMessage event) throws Exception {
    checkNotNull(feedId);
    checkNotNull(event);
    checkState(!closed);

    // Under the read lock many adds may run at once, but none can run while flush holds the write
    // lock.
    Lock lock = flushLock.readLock();
    lock.lock();
    try {
      synchronized (getFeedLock(feedId)) {
        if (log.isDebugEnabled()) {
          log.debug("Adding: [{}] {}", feedId, event.type().name());
        }

        FeedWriter writer = getFeedWriter(feedId);
        writer.write(event);
      }
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public void flush() {
    checkState(!closed);

    log.debug("Flushing");

    // The write lock waits for adds already running to finish and blocks new ones until every
    // writer is closed and published.
    Lock lock = flushLock.writeLock();
    lock.lock();
    try {
      for (FeedWriter writer : feedWriters.values()) {
        String feedId = writer.getId();

        synchronized (getFeedLock(feedId)) {
          log.debug("Flushing: {}", writer);

          try {
            // The writer is closed before publishing so it is done with the file when the file is
            // moved.
            writer.close();

            // Now publish the file
            publishFeed(feedId, writer.getFile());
          }
          catch (Exception e) {
            // A failed close or publish is logged and the remaining feeds still flush; the map is
            // cleared anyway, so the next add creates a fresh writer and may reopen the leftover
            // staged file for append.
            log.warn("Failed to flush feed writer", e);
          }
        }
      }

      // Clear out the map
      feedWriters.clear();
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Trace: feed "central" in the basic format publishes as "central-<stamp>.txt"; if that name is
   * already taken, for example by two flushes in the same second, the existing file is renamed
   * aside first.
   */
  private void publishFeed(final String feedId, final File stagedFile) {
    String fileName = createPublishedFeedFileName(feedId, format.getFileExtension());
    File file = new File(publishDirectory, fileName);
    log.debug("Publishing: [{}] {} -> {}", feedId, stagedFile, file);

    // If the file already exists (for some reason) then rename the original
    if (file.exists()) {
      log.warn("Publish file already exists: {}", file);
      Files.renameUnique(file);
    }

    // Rename the staged file to publish it via move
    Files.rename(stagedFile, file);
  }

  @TestAccessible
  String createPublishedFeedFileName(final String feedId, final String ext) {
    // Uses the time of publishing, not the times of the events in the file.
    return String.format("%s-%s.%s", feedId, dateFormat.format(System.currentTimeMillis()), ext);
  }

  @Override
  public void close() {
    checkState(!closed);

    // Flushes and publishes before setting closed, because flush rejects a closed sink; a second
    // close throws IllegalStateException.
    log.debug("Closing");

    // Flush and publish everything
    flush();

    // Mark closed
    closed = true;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "format=" + format +
        ", stageDirectory=" + stageDirectory +
        ", publishDirectory=" + publishDirectory +
        ", dateFormat=" + dateFormat.getPattern() +
        '}';
  }
}
