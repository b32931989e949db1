/*
 * Stand-in for the host's thread support: an executor whose tasks run as the Shiro subject that submitted them.
 */
package org.sonatype.nexus.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.Subject;

public class NexusExecutorService
    extends java.util.concurrent.AbstractExecutorService
{
  private final ExecutorService delegate;

  private NexusExecutorService(final ExecutorService delegate) {
    this.delegate = delegate;
  }

  public static NexusExecutorService forCurrentSubject(final ExecutorService delegate) {
    return new NexusExecutorService(delegate);
  }

  @Override
  public <T> Future<T> submit(final Callable<T> task) {
    Subject subject = currentSubject();
    return delegate.submit(subject == null ? task : subject.associateWith(task));
  }

  @Override
  public void execute(final Runnable command) {
    Subject subject = currentSubject();
    delegate.execute(subject == null ? command : subject.associateWith(command));
  }

  private static Subject currentSubject() {
    try {
      return SecurityUtils.getSubject();
    }
    catch (UnavailableSecurityManagerException e) {
      return null;
    }
  }

  @Override
  public void shutdown() {
    delegate.shutdown();
  }

  @Override
  public java.util.List<Runnable> shutdownNow() {
    return delegate.shutdownNow();
  }

  @Override
  public boolean isShutdown() {
    return delegate.isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return delegate.isTerminated();
  }

  @Override
  public boolean awaitTermination(final long timeout, final java.util.concurrent.TimeUnit unit)
      throws InterruptedException
  {
    return delegate.awaitTermination(timeout, unit);
  }
}
