/*
 * Temporary message store whose directory is disposable: each start empties it, recreates it and
 * only then starts the underlying store. It also takes its journal size as a ByteSize.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.activemq.store.kahadb.plist.PListStoreImpl;
import org.apache.activemq.util.IOHelper;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.sisu.goodies.common.ByteSize;

/**
 * {@link PListStoreImpl} extension.
 */
public class ExtPListStore
    extends PListStoreImpl
{
  @NonNls
  private static final Logger log = LoggerFactory.getLogger(ExtPListStore.class);

  public void setJournalMaxFileLength(final ByteSize length) {
    super.setJournalMaxFileLength(length.toBytesI());
    log.debug("Journal max file length: {}", length);
  }

  /**
   * Clean this stores directory.
   * <p/>
   * This does not remove the directory, but removes all the files/sub-directories/files.
   */
  public void clean() {
    File dir = getDirectory();
    // Does nothing when no directory is set or the directory does not exist yet.
    if (dir != null && dir.exists()) {
      log.debug("Cleaning directory: {}", dir);
      boolean result = IOHelper.deleteChildren(dir);
      // A failed clean is only logged, and a start still goes ahead over whatever files remain.
      if (!result) {
        log.warn("Failed to clean directory: {}", dir);
      }
    }
  }

  /**
   * Always clean the directory before starting.
   *
   * @see #clean()
   */
  @Override
  protected void doStart() throws Exception {
    File dir = getDirectory();
    Preconditions.checkState(dir != null, "Storage directory not configured");
    // Emptying before super.doStart means files left by an earlier run are discarded rather than
    // reopened.
    clean();
    // Creates the directory if it did not exist, since clean leaves a missing directory missing.
    IOHelper.mkdirs(dir);
    super.doStart();
  }

  @Override
  public String toString() {
    String path = (getDirectory() != null) ? getDirectory().getAbsolutePath() : "DIRECTORY_NOT_SET";
    return getClass().getSimpleName() + "{path=" + path + "}";
  }
}
