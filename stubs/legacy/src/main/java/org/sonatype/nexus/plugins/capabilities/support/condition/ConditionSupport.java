/*
 * Stand-in for the older host's capabilities: base of the conditions; a change of state is posted
 * on the event bus.
 */
package org.sonatype.nexus.plugins.capabilities.support.condition;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ConditionSupport
    implements Condition
{
  private final EventBus eventBus;

  private boolean satisfied;

  private boolean bound;

  protected ConditionSupport(final EventBus eventBus, final boolean satisfied) {
    this.eventBus = checkNotNull(eventBus);
    this.satisfied = satisfied;
  }

  protected EventBus getEventBus() {
    return eventBus;
  }

  @Override
  public boolean isSatisfied() {
    return satisfied;
  }

  protected void setSatisfied(final boolean satisfied) {
    if (this.satisfied != satisfied) {
      this.satisfied = satisfied;
      // This stub posts the condition itself on the bus, whereas the host's ConditionSupport posts
      // a satisfied or unsatisfied condition event.
      eventBus.post(this);
    }
  }

  @Override
  public Condition bind() {
    if (!bound) {
      bound = true;
      doBind();
    }
    return this;
  }

  @Override
  public Condition release() {
    if (bound) {
      doRelease();
      bound = false;
    }
    return this;
  }

  protected void doBind() {
  }

  protected void doRelease() {
  }
}
