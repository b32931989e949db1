package com.telralix.nexus.migrationagent;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Migration Agent database.
 */
public interface MigrationAgentDatabase
    extends Lifecycle
{
  /**
   * Acquire thread-specific client for use by current thread.
   */
  ODatabaseDocumentTx acquire();
}
