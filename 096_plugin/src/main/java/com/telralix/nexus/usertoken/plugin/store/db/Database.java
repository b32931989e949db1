package com.telralix.nexus.usertoken.plugin.store.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Manages a database connection for a schema store.
 *
 */
public interface Database
    extends Lifecycle
{
  /**
   * Returns <tt>true</tt> if the database has been started.
   */
  boolean isStarted();

  /**
   * Open a new connection.
   */
  Connection open() throws SQLException;

  /**
   * Create a prepared statement that caller should {@link #close(PreparedStatement)} when done.
   */
  PreparedStatement prepare(String sql);

  /**
   * Close a statement and associated connection.
   */
  void close(PreparedStatement stmt);
}
