/*
 * Condition that stays satisfied except for a brief drop each time a LoggingEvent.Reset arrives on
 * the event bus, which makes a capability depending on it deactivate and then activate again. It
 * listens on the bus only between bind and release.
 */
package com.telralix.nexus.pluginkit.plugin.logging;

import com.google.common.eventbus.Subscribe;

import org.sonatype.nexus.plugins.capabilities.support.condition.ConditionSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

public class LoggingResetCondition
    extends ConditionSupport
{
  private static final Messages messages = I18N.create(Messages.class);

  public LoggingResetCondition(final EventBus eventBus) {
    super(eventBus, true);
  }

  @Subscribe
  public void handle(final LoggingEvent.Reset event) {
    // reset to let capability know logging has been reset
    setSatisfied(false);
    // Setting false and then true in one call produces two transitions, so dependents see the
    // condition go away and come back instead of seeing no change.
    setSatisfied(true);
  }

  @Override
  protected void doBind() {
    getEventBus().register(this);
  }

  @Override
  protected void doRelease() {
    getEventBus().unregister(this);
  }

  @Override
  public String toString() {
    return explainSatisfied();
  }

  @Override
  public String explainSatisfied() {
    return messages.satisfied();
  }

  @Override
  public String explainUnsatisfied() {
    return messages.unsatisfied();
  }

  //
  // Messages
  //

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Logging is normal")
    String satisfied();

    @DefaultMessage("Logging is being reset")
    String unsatisfied();
  }
}
