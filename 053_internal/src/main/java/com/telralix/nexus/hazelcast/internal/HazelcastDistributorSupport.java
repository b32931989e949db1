package com.telralix.nexus.hazelcast.internal;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Base of the components sharing state or events across the cluster: started and stopped by the
 * host's lifecycle, they join the cluster only when this node is clustered. Work done on behalf of
 * another node runs marked as remote, so it is not sent back out.
 */
public abstract class HazelcastDistributorSupport
    extends ComponentSupport
{
  private static final ThreadLocal<Boolean> runningAsRemote = ThreadLocal.withInitial(() -> false);

  private final NodeAccess nodeAccess;

  private boolean started;

  protected HazelcastDistributorSupport(final NodeAccess nodeAccess) {
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  protected NodeAccess getNodeAccess() {
    return nodeAccess;
  }

  protected boolean isClustered() {
    return nodeAccess.isClustered();
  }

  public void start() throws Exception {
    if (isClustered()) {
      doStartCluster();
    }
    started = true;
  }

  public void stop() throws Exception {
    if (started && isClustered()) {
      doStopCluster();
    }
    started = false;
  }

  protected abstract void doStartCluster() throws Exception;

  protected abstract void doStopCluster() throws Exception;

  /**
   * Runs the work as done on behalf of another node.
   */
  protected void runAsRemote(final Runnable work) {
    boolean previous = runningAsRemote.get();
    runningAsRemote.set(true);
    try {
      work.run();
    }
    finally {
      runningAsRemote.set(previous);
    }
  }

  /**
   * True inside {@link #runAsRemote(Runnable)}.
   */
  protected boolean isRunningAsRemote() {
    return runningAsRemote.get();
  }
}
