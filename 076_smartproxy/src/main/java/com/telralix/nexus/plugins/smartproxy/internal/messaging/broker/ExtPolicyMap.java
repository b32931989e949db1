/*
 * Policy map that returns ExtPolicyEntry values and creates entries on demand. defaultEntry,
 * forQueue and forTopic each return an existing matching entry, or else create and register a new
 * one, so the factory and scripts can adjust settings by destination name.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import javax.inject.Named;

import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.sisu.goodies.common.ScriptAccessible;

/**
 * {@link PolicyMap} extensions.
 */
@Named
public class ExtPolicyMap
    extends PolicyMap
{
  @NonNls
  private static final Logger log = LoggerFactory.getLogger(ExtPolicyMap.class);

  @Override
  public ExtPolicyEntry getEntryFor(final ActiveMQDestination destination) {
    // This cast and the ones below throw ClassCastException if a plain PolicyEntry has been put
    // into the map.
    return (ExtPolicyEntry) super.getEntryFor(destination);
  }

  /**
   * Returns true if this destination has a policy configured
   */
  public boolean contains(ActiveMQDestination destination) {
    // chooseValue returns null when no registered entry matches; the default entry is not
    // consulted.
    return chooseValue(destination) != null;
  }

  @Override
  public ExtPolicyEntry chooseValue(final ActiveMQDestination destination) {
    return (ExtPolicyEntry) super.chooseValue(destination);
  }

  @Override
  public ExtPolicyEntry getDefaultEntry() {
    return (ExtPolicyEntry) super.getDefaultEntry();
  }

  @ScriptAccessible
  public ExtPolicyEntry defaultEntry() {
    ExtPolicyEntry entry = getDefaultEntry();
    if (entry == null) {
      entry = new ExtPolicyEntry();
      setDefaultEntry(entry);
    }
    return entry;
  }

  @ScriptAccessible
  public ExtPolicyEntry forQueue(@NonNls final String name) {
    final ActiveMQDestination destination = new ActiveMQQueue(name);
    // Matching includes wildcards, so a broader existing entry can be returned and shared. For
    // example, with Consumer.*.VirtualTopic.> registered, forQueue("Consumer.A.VirtualTopic.X")
    // returns that wildcard entry.
    ExtPolicyEntry entry = chooseValue(destination);
    if (entry == null) {
      entry = new ExtPolicyEntry();
      entry.setQueue(name);
      // Registered under the destination built from name, so a later call with the same name finds
      // this entry.
      put(entry.getDestination(), entry);
    }
    return entry;
  }

  @ScriptAccessible
  public ExtPolicyEntry forTopic(@NonNls final String name) {
    final ActiveMQDestination destination = new ActiveMQTopic(name);
    ExtPolicyEntry entry = chooseValue(destination);
    if (entry == null) {
      entry = new ExtPolicyEntry();
      entry.setTopic(name);
      put(entry.getDestination(), entry);
    }
    return entry;
  }
}
