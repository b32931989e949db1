/*
 * Stand-in for the host's event manager: a Guava event bus; the EventAware singletons are registered once the
 * context is built, facets while they are started. Events are delivered on the posting thread.
 */
package org.sonatype.nexus.common.event;

import com.google.common.eventbus.EventBus;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class EventManager
    implements SmartInitializingSingleton
{
  private final EventBus eventBus = new EventBus((exception, context) -> org.slf4j.LoggerFactory
      .getLogger(EventManager.class).warn("Event {} failed in {}", context.getEvent(), context.getSubscriber(),
          exception));

  private final ConfigurableListableBeanFactory beanFactory;

  public EventManager(final ConfigurableListableBeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  @Override
  public void afterSingletonsInstantiated() {
    for (String name : beanFactory.getBeanNamesForType(EventAware.class, false, false)) {
      register(beanFactory.getBean(name));
    }
  }

  public void register(final Object handler) {
    eventBus.register(handler);
  }

  public void unregister(final Object handler) {
    eventBus.unregister(handler);
  }

  public void post(final Object event) {
    eventBus.post(event);
  }
}
