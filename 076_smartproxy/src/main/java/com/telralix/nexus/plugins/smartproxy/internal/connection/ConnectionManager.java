/*
 * Keeps one ConnectionMonitor per repository id and one SharedConnection per node id, and creates
 * each lazily through its factory. Tasks such as the monitors' handshakes run on a shared
 * scheduled thread pool. Each map is guarded by its own lock, so concurrent lookups for the same
 * id never create two instances. stopAllConnections stops every cached connection but leaves it in
 * the map.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.Time;
import org.sonatype.sisu.goodies.thread.TaskThreadFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Connection manager.  Manages cached connections and handshake state.
 *
 *
 */
@Named
@Singleton
public class ConnectionManager
    extends ComponentSupport
{
  /**
   * Prefix for placeholder keys; the thread count below is read from its .threads key and falls
   * back to 5.
   */
  @NonNls
  private static final String CPREFIX = "${smartproxy.connectionManager";

  private final Map<String, ConnectionMonitor> monitors = Maps.newHashMap();

  private final Map<String, SharedConnection> connections = Maps.newHashMap();

  private final ConnectionMonitorFactory connectionMonitorFactory;

  private final SharedConnectionFactory sharedConnectionFactory;

  private final ScheduledThreadPoolExecutor threads;

  @Inject
  public ConnectionManager(final ConnectionMonitorFactory connectionMonitorFactory,
                           final SharedConnectionFactory sharedConnectionFactory,
                           final @Named(CPREFIX + ".threads:-5}") int threadCount)
  {
    this.connectionMonitorFactory = checkNotNull(connectionMonitorFactory);
    this.sharedConnectionFactory = checkNotNull(sharedConnectionFactory);

    log.debug("Threads: {}", threadCount);

    // threadCount is the core pool size, and a ScheduledThreadPoolExecutor stays at that size, so
    // extra tasks queue instead of adding threads.
    threads = new ScheduledThreadPoolExecutor(threadCount, new TaskThreadFactory(getClass().getSimpleName()));
  }

  //
  // Tasks
  //

  /**
   * Schedule a task for immediate execution.
   */
  Future<?> schedule(final Runnable task) {
    return threads.submit(task);
  }

  /**
   * Schedule a task for execution after the given delay.
   */
  Future<?> schedule(final Runnable task, final Time delay) {
    // A Time of 30 seconds, for example, runs the task once after 30 seconds.
    return threads.schedule(task, delay.value(), delay.unit());
  }

  //
  // Monitors
  //

  public ConnectionMonitor getMonitor(final String repoId, final boolean create) {
    checkNotNull(repoId);

    synchronized (monitors) {
      ConnectionMonitor monitor = monitors.get(repoId);
      // With create false, a missing monitor yields null, so callers can probe without creating
      // one.
      if (create && monitor == null) {
        monitor = connectionMonitorFactory.create(repoId);
        log.debug("Created monitor: {}", monitor);
        monitors.put(repoId, monitor);
      }
      return monitor;
    }
  }

  public ConnectionMonitor getMonitor(final String repoId) {
    return getMonitor(repoId, true);
  }

  //
  // Connections
  //

  public SharedConnection getConnection(final String nodeId, final boolean create) {
    checkNotNull(nodeId);

    synchronized (connections) {
      SharedConnection connection = connections.get(nodeId);
      // Check and insert happen under the same lock, so two callers asking for a new node id share
      // one connection.
      if (create && connection == null) {
        connection = sharedConnectionFactory.create(nodeId);
        log.debug("Created connection: {}", connection);
        connections.put(nodeId, connection);
      }
      return connection;
    }
  }

  public SharedConnection getConnection(final String nodeId) {
    return getConnection(nodeId, true);
  }

  void stopAllConnections() {
    log.info("Stopping all connections");
    synchronized (connections) {
      // A failing connection is logged and skipped so the rest are still stopped; holding the lock
      // keeps new connections from being added during the loop.
      for (SharedConnection connection : connections.values()) {
        try {
          connection.stop();
        }
        catch (Exception e) {
          log.warn("Failed to stop connection; ignoring", e);
        }
      }
    }
  }
}
