/*
 * Holds one node's JMS connection as it moves from PENDING to CONNECTING to CONNECTED and back to
 * PENDING, and tells the attached ConnectionMonitor instances when it is established or
 * terminated. connect hands a ConnectTask to the owning ConnectionManager. established then stores
 * the connection and notifies monitors. terminated, failed and disconnect all close the
 * connection, notify the monitors, drop them and reset the state. Each of these transitions runs
 * inside the shared mutex, and established must follow connect or it throws.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.telralix.nexus.plugins.smartproxy.internal.connection.jms.Closer;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeResponse;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.jms.Connection;
import javax.jms.JMSException;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.Mutex;

/**
 * Shared JMS {@link Connection}.
 */
@Named
public class SharedConnection
    extends ComponentSupport
{
  /**
   * Guards the monitor list, the state and the connection during every transition.
   */
  private final Mutex lock = new Mutex();

  private final ConnectionManager owner;

  private final ConnectTaskFactory connectTaskFactory;

  /**
   * Emptied on each termination, so monitors have to attach again for the next connection.
   */
  private final List<ConnectionMonitor> monitors = Lists.newArrayList();

  private final String nodeId;

  public static enum State
  {
    PENDING,
    CONNECTING,
    CONNECTED
  }

  /**
   * Starts as PENDING and returns to PENDING after every call to terminated.
   */
  private State state = State.PENDING;

  private Connection connection;

  /**
   * Set by failed and cleared only when a later connection is established, so it survives the
   * reset to PENDING for callers to inspect.
   */
  private Throwable failure;

  @Inject
  public SharedConnection(final ConnectionManager owner,
                          final ConnectTaskFactory connectTaskFactory,
                          @Assisted final String nodeId)
  {
    this.owner = Preconditions.checkNotNull(owner);
    this.connectTaskFactory = Preconditions.checkNotNull(connectTaskFactory);
    this.nodeId = Preconditions.checkNotNull(nodeId);
  }

  public String getNodeId() {
    return nodeId;
  }

  public State getState() {
    return state;
  }

  public Connection getConnection() {
    // The connection is non-null only between established and terminated; at any other time this
    // throws IllegalStateException.
    Preconditions.checkState(connection != null);
    return connection;
  }

  public Throwable getFailure() {
    return failure;
  }

  //
  // Monitors
  //

  void attach(final ConnectionMonitor monitor)
  {
    synchronized (lock) {
      monitors.add(monitor);
      // A monitor that attaches late is told at once, so it does not miss an establishment that
      // already happened.
      if (state == State.CONNECTED) {
        monitor.established(this);
      }
    }
  }

  void detach(final ConnectionMonitor monitor)
  {
    synchronized (lock) {
      monitors.remove(monitor);
      // Removing the last monitor of a live connection tears it down. In PENDING or CONNECTING,
      // detaching never closes anything.
      if (state == State.CONNECTED && monitors.isEmpty()) {
        terminated();
      }
    }
  }

  /**
   * Callbacks loop over this copy. A monitor that detaches during notification on the same thread
   * (the lock is reentrant) therefore cannot disturb the loop.
   */
  private ConnectionMonitor[] getMonitors() {
    ConnectionMonitor[] monitors;
    synchronized (lock) {
        monitors = this.monitors.toArray(new ConnectionMonitor[this.monitors.size()]);
    }
    return monitors;
  }

  //
  // Control
  //

  void connect(final HandshakeResponse handshake) {
    synchronized (lock) {
      // Repeat calls while CONNECTING or CONNECTED are ignored, so at most one task is scheduled
      // per cycle.
      if (state == State.PENDING) {
        log.debug("Scheduling connect");

        ConnectTask task = connectTaskFactory.create(this, handshake);
        owner.schedule(task);

        state = State.CONNECTING;
      }
    }
  }

  void established(final Connection connection) {
    synchronized (lock) {
      // Only accepted after connect has moved the state to CONNECTING; otherwise this throws
      // IllegalStateException.
      Preconditions.checkState(state == State.CONNECTING);
      this.connection = Preconditions.checkNotNull(connection);
      log.debug("Connection established: {}", connection);
      this.failure = null;
      state = State.CONNECTED;
      for (ConnectionMonitor monitor : getMonitors()) {
        monitor.established(this);
      }
    }
  }

  void terminated() {
    synchronized (lock) {
      // Termination can arrive in PENDING or CONNECTING, when no connection exists yet; monitors
      // are still notified and cleared.
      if (connection == null) {
        log.debug("Connection terminated before established");
      } else {
        log.debug("Connection terminated: {}", connection);
        // A failed stop is only traced, and close still runs after it.
        try {
          connection.stop();
        }
        catch (JMSException e) {
          log.trace("Failed to stop connection", e);
        }

        Closer.close(connection);

        this.connection = null;
      }
      for (ConnectionMonitor monitor : getMonitors()) {
        monitor.terminated(this);
      }
      monitors.clear();
      state = State.PENDING;
    }
  }

  /**
   * Records the cause, then runs the same teardown as a normal termination.
   */
  void failed(final Throwable failure) {
    this.failure = failure;
    terminated();
  }

  void stop() throws Exception {
    log.debug("Stopping");
    synchronized (lock) {
      // Only pauses delivery on a live connection; it neither closes the connection nor changes
      // the state.
      if (state == State.CONNECTED) {
        connection.stop();
      }
    }
  }

  public void disconnect() {
    log.debug("Manual disconnect");
    synchronized (lock) {
      // terminated takes the same lock again, which synchronized allows because it is reentrant.
      terminated();
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "{" +
        "nodeId='" + nodeId + '\'' +
        ", state=" + state +
        ", connection=" + connection +
        ", failure=" + failure +
        '}';
  }
}
