/*
 * Stand-in for the older host's capabilities: what the registry calls on a capability through its
 * life.
 */
package org.sonatype.nexus.plugins.capabilities;

public interface Capability
{
  void init(CapabilityContext context);

  void onCreate() throws Exception;

  void onLoad() throws Exception;

  void onUpdate() throws Exception;

  void onActivate() throws Exception;

  void onPassivate() throws Exception;

  /**
   * The capability is being removed; nothing by default.
   */
  default void onRemove() throws Exception {
  }

  /**
   * The capability is active while this is satisfied; null: while it is enabled.
   */
  Condition activationCondition();

  String description();

  String status();
}
