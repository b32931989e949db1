package com.telralix.nexus.plugins.smartproxy.internal.connection;

import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeResponse;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.Mutex;
import org.sonatype.sisu.goodies.common.ScriptAccessible;
import org.sonatype.sisu.goodies.common.Time;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.telralix.nexus.plugins.smartproxy.internal.Dates.copy;

/**
 * Connection monitor.  Monitors the handshake and connection state between the local node and a single remote
 * node:/smartproxy-repository tuple.
 *
 *
 */
@Named
public class ConnectionMonitor
    extends ComponentSupport
{
  @NonNls
  private static final String CPREFIX = "${smartproxy.connectionMonitor";

  /**
   * Guards state, listeners, handshake, shared and the handshake future. The other getters read
   * their fields without it.
   */
  private final Mutex lock = new Mutex();

  private final List<ConnectionListener> listeners = Lists.newArrayList();

  private final ConnectionManager owner;

  private final HandshakeTaskFactory handshakeTaskFactory;

  private final String repoId;

  @SuppressWarnings({"PublicInnerClass", "PublicEnumType"})
  public enum State
  {
    PENDING,
    CONNECTED
  }

  private State state = State.PENDING;

  private Future handshakeTaskFuture;

  private HandshakeResponse handshake;

  private SharedConnection shared;

  private Throwable lastConnectionFailure;

  /**
   * Zero means the next handshake runs immediately; any other value schedules it after retryDelay.
   * Reset to zero on establish.
   */
  private int handshakeAttempts = 0;

  private Time retryDelay = Time.seconds(30);

  private Date connectedSince;

  /**
   * Non-null from construction, so terminated's check passes for a monitor that has never
   * connected.
   */
  private Date unconnectedSince = new Date();

  @Inject
  public ConnectionMonitor(final ConnectionManager owner,
                           final HandshakeTaskFactory handshakeTaskFactory,
                           final @Assisted String repoId)
  {
    this.owner = checkNotNull(owner);
    this.handshakeTaskFactory = checkNotNull(handshakeTaskFactory);
    this.repoId = checkNotNull(repoId);
  }

  @Inject
  public void setRetryDelay(final @Named(CPREFIX + ".retryDelay:-30s}") Time retryDelay) {
    this.retryDelay = retryDelay;
    log.debug("Retry delay: {}", retryDelay);
  }

  public String getRepositoryId() {
    return repoId;
  }

  public Date getConnectedSince() {
    return copy(connectedSince);
  }

  public Date getUnconnectedSince() {
    return copy(unconnectedSince);
  }

  @ScriptAccessible
  public State getState() {
    synchronized (lock) {
      return state;
    }
  }

  /**
   * Throws IllegalStateException unless a connection is attached, that is, while established.
   */
  public SharedConnection getSharedConnection() {
    synchronized (lock) {
      checkState(shared != null, "Shared connection is not attached");
      return shared;
    }
  }

  public Throwable getLastConnectionFailure() {
    return lastConnectionFailure;
  }

  //
  // Listeners
  //

  public void addListener(final ConnectionListener listener) {
    checkNotNull(listener);

    synchronized (lock) {
      log.debug("Adding listener: {}", listener);
      listeners.add(listener);

      // if we are in pending state and have a new listener, then attempt the handshake
      if ((state == State.PENDING) && (listeners.size() == 1)) {
        handshake();
      }
    }
  }

  public void removeListener(final ConnectionListener listener) {
    checkNotNull(listener);

    synchronized (lock) {
      log.debug("Removing listener: {}", listener);
      listeners.remove(listener);

      // if there are no more listeners, then terminate ourself
      if (listeners.isEmpty()) {
        // shared may be null here, in which case no terminated event fires. The handshake that
        // terminated reschedules returns at once, because the list is empty.
        terminated(shared);
      }
    }
  }

  protected ConnectionListener[] getListeners() {
    synchronized (lock) {
      return listeners.toArray(new ConnectionListener[listeners.size()]);
    }
  }

  /**
   * Called from established with the lock held, so listener callbacks run under this monitor's
   * lock.
   */
  protected void fireConnectionEstablished(final ConnectionEstablishedEvent event) {
    log.debug("Firing event: {}", event);

    // iterate over a snapshot of the listeners
    for (ConnectionListener listener : getListeners()) {
      log.trace("Firing event to listener: {}", listener);
      try {
        listener.onConnectionEstablished(event);
      }
      catch (Exception e) {
        log.error("Connection listener failed", e);
      }
    }
  }

  protected void fireConnectionTerminated(final ConnectionTerminatedEvent event) {
    log.debug("Firing event: {}", event);

    // iterate over a snapshot of the listeners
    for (ConnectionListener listener : getListeners()) {
      log.trace("Firing event to listener: {}", listener);
      try {
        listener.onConnectionTerminated(event);
      }
      catch (Exception e) {
        log.error("Connection listener failed", e);
      }
    }
  }

  //
  // Handshake
  //

  public int getHandshakeAttempts() {
    return handshakeAttempts;
  }

  /**
   * Initiate handshake for repository.
   */
  void handshake() {
    synchronized (lock) {
      // we don't need to spiral down the rabbit-hole if we don't have any listeners
      if (listeners.isEmpty()) {
        log.debug("No more listeners; skipping handshake");
        return;
      }

      // Throws IllegalStateException if a handshake is requested while CONNECTED.
      checkState(state == State.PENDING, "Invalid handshake attempt in state: %s", state);

      // create and schedule handshake task
      HandshakeTask task = handshakeTaskFactory.create(this);

      if (handshakeAttempts == 0) {
        log.debug("Scheduling handshake");
        handshake = null;
        handshakeTaskFuture = owner.schedule(task);
      }
      else {
        log.debug("Scheduling handshake retry ({}) in: {}", handshakeAttempts, retryDelay);
        handshakeTaskFuture = owner.schedule(task, retryDelay);
      }
      handshakeAttempts += 1;
    }
  }

  /**
   * Fired by {@link HandshakeTask} with the response.
   */
  void setHandshake(final HandshakeResponse handshake) {
    synchronized (lock) {
      // Rejects only null. An existing response is overwritten.
      this.handshake = checkNotNull(handshake, "Handshake response already installed");
    }
  }

  public HandshakeResponse getHandshake() {
    synchronized (lock) {
      checkState(handshake != null, "Handshake response has not been installed");
      return handshake;
    }
  }

  //
  // Connection state
  //

  /**
   * Fired by {@link SharedConnection} when connect has been made.
   */
  void established(final SharedConnection connection) {
    // State is set before listeners fire, so they see CONNECTED. The attempts reset makes the
    // first handshake after a later termination immediate.
    synchronized (lock) {
      // update state and remember shared connection
      state = State.CONNECTED;
      shared = connection;

      // mark event timestamps
      connectedSince = new Date();
      unconnectedSince = null;
      lastConnectionFailure = null;
      handshakeAttempts = 0;

      // notify our listeners of connect event
      fireConnectionEstablished(new ConnectionEstablishedEvent(this, shared));
    }
  }

  /**
   * Fired by {@link SharedConnection} when connection has been terminated (lost or {@link #disconnect()}.
   *
   * @param connection can be null if the monitor is in the process of being disconnected.
   */
  void terminated(final @Nullable SharedConnection connection) {
    // Always ends in PENDING with a new handshake requested, which does nothing once no listeners
    // remain.
    synchronized (lock) {
      // update state
      state = State.PENDING;

      // update timestamps
      if (connectedSince != null) {
        unconnectedSince = connectedSince;
        connectedSince = null;
      }
      // Passes for a never-connected monitor because unconnectedSince starts set.
      checkState(unconnectedSince != null, "Can not terminate unconnected monitor");

      // cancel any current running handshake attempt
      if (handshakeTaskFuture != null) {
        // cancel(true) interrupts a handshake that is already running.
        handshakeTaskFuture.cancel(true);
        handshakeTaskFuture = null;
      }

      // forget the shared connection, we are no longer attached
      if (connection != null) {
        connection.detach(this);
        lastConnectionFailure = connection.getFailure();

        // Fired while the handshake response is still installed, because the event reads the
        // repository id from it.
        fireConnectionTerminated(new ConnectionTerminatedEvent(this, connection));

        shared = null;
      }

      handshake();
    }
  }

  /**
   * Does nothing unless CONNECTED. Otherwise it terminates, and if listeners remain, reconnects
   * straight away.
   */
  public void disconnect() {
    synchronized (lock) {
      log.debug("Manual disconnect");

      // If we are in connected state, then terminate
      if (state == State.CONNECTED) {
        terminated(shared);
      }
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "repoId='" + repoId + '\'' +
        ", state=" + state +
        ", handshake=" + handshake +
        ", shared=" + shared +
        ", lastConnectionFailure=" + lastConnectionFailure +
        ", handshakeAttempts=" + handshakeAttempts +
        ", connectedSince=" + connectedSince +
        ", unconnectedSince=" + unconnectedSince +
        '}';
  }
}
