/*
 * Stand-in for the older host's goodies library: the lifecycle manager.
 */
package org.sonatype.sisu.goodies.lifecycle.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.sonatype.sisu.goodies.lifecycle.LifecycleAware;
import org.sonatype.sisu.goodies.lifecycle.LifecycleManager;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

public class LifecycleManagerImpl
    extends LifecycleSupport
    implements LifecycleManager
{
  private final List<LifecycleAware> components = new ArrayList<>();

  @Override
  public synchronized void add(final LifecycleAware... components) {
    this.components.addAll(Arrays.asList(components));
  }

  @Override
  protected synchronized void doStart() throws Exception {
    for (LifecycleAware component : components) {
      component.getLifecycle().start();
    }
  }

  @Override
  protected synchronized void doStop() throws Exception {
    for (int i = components.size() - 1; i >= 0; i--) {
      components.get(i).getLifecycle().stop();
    }
  }
}
