/*
 * Lazily runs a subclass query against one Orient document database and maps each result document
 * through the subclass transform. The database is bound to the current thread's Orient context
 * before the query, before each transform and before closing, so those steps use this database
 * whatever the thread had bound. Closing closes the database and marks the iterable closed. A
 * finalizer that finds it still open logs a leaked connection and closes it.
 */
package com.telralix.nexus.migrationagent.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OResultSet;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.util.io.AutoClosableIterable;

/**
 * An {@link Iterable} which will transform {@link ODocument} results.
 *
 */
public abstract class TransformingDatabaseIterable<T>
    implements AutoClosableIterable<T>
{
  private static final Logger log = LoggerFactory.getLogger(TransformingDatabaseIterable.class);

  private final ODatabaseDocumentTx db;

  /**
   * Volatile, so the finalizer thread sees a close made on another thread.
   */
  private volatile boolean closed = false;

  public TransformingDatabaseIterable(final ODatabaseDocumentTx db) {
    this.db = Preconditions.checkNotNull(db);
  }

  private void sanity() {
    ODatabaseRecordThreadLocal.INSTANCE.set(db);
  }

  @Override
  public Iterator<T> iterator() {
    sanity();

    // Each iterator() call runs the query again.
    OResultSet<ODocument> results = query(db);
    return Iterators.transform(results.iterator(), new Function<ODocument, T>()
    {
      @Override
      public T apply(final ODocument document) {
        sanity();
        return transform(document);
      }
    });
  }

  /**
   * Query results as documents.
   */
  protected abstract OResultSet<ODocument> query(final ODatabaseDocumentTx db);

  /**
   * Transform document to resulting output.
   */
  protected abstract T transform(final ODocument document);

  @Override
  public void close() {
    sanity();

    db.close();
    closed = true;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      if (!closed) {
        log.warn("Leaked database connection: {}", db);
        close();
      }
    }
    finally {
      super.finalize();
    }
  }
}
