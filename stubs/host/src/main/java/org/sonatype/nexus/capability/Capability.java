/*
 * Stand-in for the host's capability API: the code of a capability type, made by the registry for each
 * capability of the type (a prototype bean named by the type id), told of its changes, active while enabled and
 * its activation condition holds.
 */
package org.sonatype.nexus.capability;

public interface Capability
{
  void init(CapabilityContext context);

  void onCreate() throws Exception;

  void onUpdate() throws Exception;

  void onRemove() throws Exception;

  void onActivate() throws Exception;

  void onPassivate() throws Exception;

  Condition activationCondition();

  /**
   * Whether the capability's settings are valid (for example, name what exists); the registry refuses to create
   * one that is not.
   */
  default Condition validityCondition() {
    return () -> true;
  }

  /**
   * The capability's description, or null.
   */
  String description();

  /**
   * The capability's status, or null.
   */
  String status();
}
