/*
 * Grants cluster-wide cooperation locks by writing rows to a shared table through plain JDBC.
 * lockCooperationKey first tries to renew or take over an existing row, then falls back to
 * inserting one, and reports the outcome as a CooperationLock built by lock().
 * releaseCooperationKey deletes only this node's row. Both go through open(), which creates the
 * table on first use. Both are synchronized, so on one node lock and release calls run one at a
 * time; across nodes the primary key on the cooperation key decides who gets a new row.
 */
package com.telralix.nexus.distributed.internal.cooperation;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.cooperation.CooperationLock;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.OffsetDateTime;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Cooperation keys locked by one node of the cluster at a time, in the shared data store (table
 * {@code distributed_cooperation}). A lock lasts its duration; an expired one may be taken by any node.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
public class DistributedCooperationRegistry
    extends ComponentSupport
{
  private final DataSessionSupplier sessionSupplier;

  private final NodeAccess nodeAccess;

  /**
   * Set only after CREATE TABLE succeeds, so a failed attempt is tried again on the next open().
   */
  private volatile boolean tableCreated;

  @Inject
  public DistributedCooperationRegistry(final DataSessionSupplier sessionSupplier, final NodeAccess nodeAccess) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  /**
   * Tries to lock the key for this node for the duration; the lock answered tells whether it was acquired (and
   * which node holds the key).
   */
  public synchronized CooperationLock lockCooperationKey(final String key, final Duration duration) {
    String nodeId = nodeAccess.getId();
    OffsetDateTime now = OffsetDateTime.now();
    try (Connection connection = open()) {
      // Matches a row this node already holds (renewal) or one whose expiry is not after now
      // (takeover); with a 30-second duration, expires becomes now plus 30 seconds in either case.
      int taken = update(connection, "UPDATE distributed_cooperation SET node_id = ?, expires = ?"
          + " WHERE cooperation_key = ? AND (node_id = ? OR expires <= ?)", nodeId, now.plus(duration), key, nodeId, now);
      // No changed row means either no row exists or another node holds one that has not expired;
      // the INSERT settles which, because the primary key refuses a second row for the key.
      if (taken == 0) {
        try {
          taken = update(connection, "INSERT INTO distributed_cooperation (cooperation_key, node_id, expires)"
              + " VALUES (?, ?, ?)", key, nodeId, now.plus(duration));
        }
        catch (SQLException e) {
          // A failing INSERT is taken as the key being held already; taken stays 0.
          log.debug("Cooperation key {} is held by another node", key);
        }
      }
      // When the lock was taken the holder is this node; otherwise the current owner is read back.
      return lock(key, taken > 0 ? nodeId : owner(connection, key), taken > 0, duration);
    }
    catch (SQLException e) {
      log.warn("Failed to lock cooperation key {}", key, e);
      // A database failure answers a lock that is not acquired and names no holder, instead of
      // throwing.
      return lock(key, null, false, duration);
    }
  }

  /**
   * Releases the key if this node holds it.
   */
  public synchronized void releaseCooperationKey(final String key) {
    try (Connection connection = open()) {
      // The node_id condition keeps this node from deleting a lock another node holds; with no
      // matching row nothing changes.
      update(connection, "DELETE FROM distributed_cooperation WHERE cooperation_key = ? AND node_id = ?", key,
          nodeAccess.getId());
    }
    catch (SQLException e) {
      log.warn("Failed to release cooperation key {}", key, e);
    }
  }

  private static CooperationLock lock(
      final String key,
      final String nodeId,
      final boolean acquired,
      final Duration duration)
  {
    return new CooperationLock()
    {
      @Override
      public boolean isAcquired() {
        return acquired;
      }

      @Override
      public String getCooperationKey() {
        return key;
      }

      @Override
      public long getDurationSeconds() {
        return duration.getSeconds();
      }

      @Override
      public String getNodeId() {
        return nodeId;
      }
    };
  }

  private static String owner(final Connection connection, final String key) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(
        "SELECT node_id FROM distributed_cooperation WHERE cooperation_key = ?")) {
      statement.setString(1, key);
      try (ResultSet rows = statement.executeQuery()) {
        // Null when no row exists, for example when the key was released between the failed INSERT
        // and this read.
        return rows.next() ? rows.getString(1) : null;
      }
    }
  }

  private static int update(final Connection connection, final String sql, final Object... values)
      throws SQLException
  {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        // JDBC parameters are numbered from 1, so values[0] fills the first "?".
        statement.setObject(i + 1, values[i]);
      }
      return statement.executeUpdate();
    }
  }

  private Connection open() throws SQLException {
    Connection connection = sessionSupplier.openConnection("nexus");
    // Runs the table creation until it succeeds once; on failure the connection is closed before
    // rethrowing, with any close failure attached as suppressed, so the caller never receives the
    // opened connection.
    if (!tableCreated) {
      try (var statement = connection.createStatement()) {
        statement.execute("CREATE TABLE IF NOT EXISTS distributed_cooperation (cooperation_key VARCHAR(500) NOT NULL"
            + " PRIMARY KEY, node_id VARCHAR(200) NOT NULL, expires TIMESTAMP WITH TIME ZONE NOT NULL)");
      }
      catch (SQLException | RuntimeException e) {
        try {
          connection.close();
        }
        catch (SQLException suppressed) {
          e.addSuppressed(suppressed);
        }
        throw e;
      }
      tableCreated = true;
    }
    return connection;
  }
}
