/*
 * Stand-in for the older host's goodies library: the host's event bus; subscribers mark their
 * handlers with Guava's @Subscribe.
 */
package org.sonatype.sisu.goodies.eventbus;

public interface EventBus
{
  EventBus register(Object handler);

  EventBus unregister(Object handler);

  EventBus post(Object event);
}
