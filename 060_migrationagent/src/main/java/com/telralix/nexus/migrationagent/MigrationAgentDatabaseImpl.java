/*
 * Manages an embedded OrientDB document database kept under the application work directory. Start
 * either creates the database or opens it once with fixed credentials, then builds a partitioned
 * connection pool. While the component is started, acquire hands out pooled connections for the
 * calling thread. Stop closes the pool.
 */
package com.telralix.nexus.migrationagent;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.OPartitionedDatabasePool;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationDirectories;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

/**
 * Migration Agent {@link MigrationAgentDatabase} implementation.
 */
@Named
@Singleton
public class MigrationAgentDatabaseImpl
    extends LifecycleSupport
    implements MigrationAgentDatabase
{
  private static final String LOCATION = "db/migrationagent";

  private static final String SYSTEM_USER = "admin";

  private static final String SYSTEM_PASSWORD = "admin";

  private final File databaseLocation;

  private OPartitionedDatabasePool pool;

  @Inject
  public MigrationAgentDatabaseImpl(final ApplicationDirectories applicationDirectories) {
    Preconditions.checkNotNull(applicationDirectories);
    this.databaseLocation = applicationDirectories.getWorkDirectory(LOCATION);
  }

  @Override
  protected void doStart() throws Exception {
    // The "plocal" scheme tells OrientDB to use local disk storage at this path.
    String url = "plocal:" + databaseLocation.getPath();

    // Try-with-resources closes this one-off connection before the pool is built. It is used only
    // to create the database on first run or to verify that it opens.
    try (ODatabaseDocumentTx db = new ODatabaseDocumentTx(url)) {
      if (!db.exists()) {
        db.create();
      }
      else {
        db.open(SYSTEM_USER, SYSTEM_PASSWORD);
      }
    }

    // The pool uses the same credentials as the open check above.
    pool = new OPartitionedDatabasePool(url, SYSTEM_USER, SYSTEM_PASSWORD);
  }

  @Override
  protected void doStop() throws Exception {
    pool.close();
    pool = null;
  }

  @Override
  public ODatabaseDocumentTx acquire() {
    // This throws if the component is not started, so pool is non-null when it is dereferenced.
    ensureStarted();
    return pool.acquire();
  }
}
