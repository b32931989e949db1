/*
 * Manages an H2 database for a configured directory and name, handing it out through a connection
 * pool. Starting builds the database path, creates the directory if needed and opens the pool,
 * recovering when that open fails. A lock error backs up the database file, moves the lock file
 * aside and retries; any other SQL error moves the database file aside so an empty database is
 * created. Callers then take pooled connections from open, or pair prepare with close so each
 * statement owns one connection that close releases. Stopping disposes the pool and unloads the H2
 * driver.
 */
package com.telralix.nexus.usertoken.plugin.store.db;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.codehaus.plexus.personality.plexus.lifecycle.phase.StartingException;
import org.h2.Driver;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.util.JdbcUtils;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

/**
 * {@link Database} implemented using H2.
 *
 */
public class H2Database
    extends LifecycleSupport
    implements Database
{
  private final DatabaseConfiguration config;
  /**
   * Null until doStart succeeds and again after doStop; open and prepare call ensureStarted before
   * touching it.
   */
  private JdbcConnectionPool pool;

  public H2Database(final DatabaseConfiguration config) {
    this.config = Preconditions.checkNotNull(config);
  }

  protected void doStart() throws Exception {
    // A second start with a pool already open does nothing.
    if (null != pool) {
      return;
    }

    File workDir = config.getDirectory().getAbsoluteFile();
    if (!workDir.exists()) {
      workDir.mkdirs();
    }

    // NOTE: Don't escape/quote the database path as this is used to build URLs instead of file references
    String database = new File(workDir, config.getName()).getAbsolutePath();
    log.debug("Database: {}", database);

    // The file the recovery steps below move or copy; it sits beside the path used in the JDBC
    // URL.
    File databaseFile = new File(database + ".h2.db");

    // attempt to open/create
    try {
      try {
        pool = open(database, config);
      }
      catch (SQLException e) {
        // recover from issues where there is another running instance?
        if (!Strings.nullToEmpty(e.getMessage()).contains("Locked")) {
          throw e;
        }
        log.warn("Database locked, is another instance of Nexus running? ({})", e.getMessage());

        // move the db files out-of-the-way (just in-case another nexus instance is running)
        File backup = new File(workDir, config.getName() + ".backup." + System.currentTimeMillis());

        if (databaseFile.exists()) {
          log.info("Backing up locked database to {} to limit potential corruption", backup);
          // The file is moved to the backup name and then copied back, so the database keeps its
          // data at the same path while the backup holds a separate copy.
          Files.move(databaseFile, backup);

          // copy the backup to replace the locked version
          Files.copy(backup, databaseFile);
        }

        File lockFile = new File(database + ".lock.db");
        // IOExceptions from these moves are not SQLExceptions, so they skip the corruption
        // handling and end in the StartingException of the last catch.
        Files.move(lockFile, new File(backup.getPath() + ".lock"));

        // now reboot
        pool = open(database, config);
      }
    }
    catch (SQLException e) {
      // otherwise assume something bad happened to the database
      log.warn("Database corrupt, starting with empty {} DB ({})", config.getName(), e.getMessage());

      try {
        File backup = new File(workDir, config.getName() + ".corrupt." + System.currentTimeMillis());
        log.info("Moving corrupt database to {}", backup);
        Files.move(databaseFile, backup);
        pool = open(database, config);
      }
      catch (Exception ignore) {
        // The wrapped cause is the first SQLException, not the failure of this second attempt.
        throw new StartingException("Problem rebooting " + config.getName() + " DB", e);
      }
    }
    catch (Exception e) {
      throw new StartingException("Problem starting " + config.getName() + " DB", e);
    }
  }

  @Override
  public boolean isStarted() {
    // so we break chain with LifecycleSupport
    return super.isStarted();
  }

  // IMPORTANT: Might thrown SQLException, handle it above
  private JdbcConnectionPool open(String database, DatabaseConfiguration config)
    throws Exception
  {
    JdbcConnectionPool pool = null;
    try {
      // One direct connection is opened and closed before the pool is made, so a bad URL, wrong
      // credentials or a locked or unreadable file fail here as an SQLException that doStart can
      // sort.
      Driver.load();

      String settings = SettingsBuilder.render(config.getSettings());

      String url = "jdbc:h2:" + database + ";" + settings;
      Connection conn = null;
      log.debug("Opening database URL: {}", url);
      try {
        conn = DriverManager.getConnection(
            url, config.getUserName(), config.getPassword()
        );
      } finally {
        JdbcUtils.closeSilently(conn);
      }
      
      pool = JdbcConnectionPool.create(url, config.getUserName(), config.getPassword());
      // The pool lends out at most 8 connections at a time.
      pool.setMaxConnections(8);
      
      return pool;
    }
    catch (Exception e) {
      if (null != pool) {
        pool.dispose();
      }
      throw e;
    }
  }

  protected void doStop() throws Exception {
    if (null != pool) {
      try {
        pool.dispose();
      }
      finally {
        pool = null;
        // Runs in finally, so the field is cleared and the driver unloaded even when dispose
        // throws.
        Driver.unload();
      }
    }
  }

  @Override
  public Connection open() throws SQLException {
    ensureStarted();
    return pool.getConnection();
  }

  @Override
  public PreparedStatement prepare(final String sql) {
    ensureStarted();
    log.trace("Prepare: {}", sql);

    // SQL starting with "SELECT" (case-sensitive) gets a read-only connection without auto-commit;
    // anything else gets a writable connection that commits each statement on its own.
    boolean readOnly = sql.startsWith("SELECT");
    Connection conn = null;

    try {
      conn = pool.getConnection();

      conn.setReadOnly(readOnly);
      conn.setAutoCommit(!readOnly);
      return conn.prepareStatement(sql);
    }
    catch (NullPointerException e) {
      // The connection is closed before either exception is thrown, so a failed prepare does not
      // keep a pooled connection.
      JdbcUtils.closeSilently(conn);
      // an NPE here means the connection was closed underneath us
      throw new IllegalStateException("Connection is closed");
    }
    catch (Exception e) {
      JdbcUtils.closeSilently(conn);
      throw new IllegalArgumentException("Problem preparing SQL: " + sql, e);
    }
  }

  @Override
  public void close(final PreparedStatement stmt) {
    try {
      // The statement's connection is closed first; if fetching it throws, the method returns at
      // once, but the finally block still closes the statement.
      Connection conn = stmt.getConnection();
      JdbcUtils.closeSilently(conn);
    }
    catch (Exception ignore) {
      return;
    }
    finally {
      JdbcUtils.closeSilently(stmt);
    }
  }
}
