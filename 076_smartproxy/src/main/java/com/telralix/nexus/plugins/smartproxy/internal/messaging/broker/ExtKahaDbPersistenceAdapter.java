/*
 * KahaDB persistence adapter that takes its journal file length as a ByteSize and shows its store
 * directory in toString.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.sisu.goodies.common.ByteSize;

/**
 * {@link KahaDBPersistenceAdapter} extension.
 */
public class ExtKahaDbPersistenceAdapter
    extends KahaDBPersistenceAdapter
{
  @NonNls
  private static final Logger log = LoggerFactory.getLogger(ExtKahaDbPersistenceAdapter.class);

  public void setJournalMaxFileLength(final ByteSize length) {
    // Passes the length as an int byte count, the type the superclass setter takes.
    super.setJournalMaxFileLength(length.toBytesI());
    log.debug("Journal max file length: {}", length);
  }

  @Override
  public String toString() {
    // Shows a placeholder until a directory is set, so an unconfigured adapter can still be
    // logged.
    String path = (getDirectory() != null) ? getDirectory().getAbsolutePath() : "DIRECTORY_NOT_SET";
    return getClass().getSimpleName() + "{path=" + path + "}";
  }
}
