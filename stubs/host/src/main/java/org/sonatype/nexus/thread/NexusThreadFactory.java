/*
 * Stand-in for the host's thread support: names the threads of a pool "<prefix>-<n>" in a thread group of the name.
 */
package org.sonatype.nexus.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NexusThreadFactory
    implements ThreadFactory
{
  private final ThreadGroup group;

  private final String prefix;

  private final AtomicInteger count = new AtomicInteger();

  private int priority = Thread.NORM_PRIORITY;

  private boolean daemon = true;

  public NexusThreadFactory(final String prefix, final String groupName) {
    this.prefix = prefix;
    this.group = new ThreadGroup(groupName);
  }

  /**
   * Daemon threads of the priority.
   */
  public NexusThreadFactory(final String prefix, final String groupName, final int priority) {
    this(prefix, groupName, priority, true);
  }

  /**
   * Threads of the priority, daemons or not.
   */
  public NexusThreadFactory(final String prefix, final String groupName, final int priority, final boolean daemon) {
    this(prefix, groupName);
    this.priority = priority;
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(group, runnable, prefix + "-" + count.incrementAndGet());
    thread.setDaemon(daemon);
    thread.setPriority(priority);
    return thread;
  }
}
