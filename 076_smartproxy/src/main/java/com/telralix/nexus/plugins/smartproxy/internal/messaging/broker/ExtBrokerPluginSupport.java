/*
 * Base for broker plugins that are themselves filters. Installing the plugin links it in front of
 * the given broker and returns it as the new head of the chain, and subclasses get a per-class
 * logger.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import com.google.common.base.Preconditions;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.MutableBrokerFilter;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.sonatype.sisu.goodies.common.Loggers;

public class ExtBrokerPluginSupport
    extends MutableBrokerFilter
    implements BrokerPlugin
{
  @NonNls
  protected final Logger log = Loggers.getLogger(getClass());

  protected ExtBrokerPluginSupport(@Nullable final Broker next) {
    super(next);
  }

  /**
   * Leaves the next broker unset; installPlugin must supply it before any call can be forwarded.
   */
  protected ExtBrokerPluginSupport() {
    super(null);
  }

  @Override
  public Broker installPlugin(final Broker broker) throws Exception {
    Preconditions.checkNotNull(broker);
    setNext(broker);
    return this;
  }
}
