/*
 * Stand-in for the host's capability conditions: logical combinations, the server being active, and the
 * capability being passivated while it is updated (the registry always passivates a capability during an update).
 */
package org.sonatype.nexus.capability;

import java.util.Arrays;

import org.springframework.stereotype.Component;

@Component
public class Conditions
{
  public LogicalConditions logical() {
    return new LogicalConditions();
  }

  public NexusConditions nexus() {
    return new NexusConditions();
  }

  private org.springframework.beans.factory.ObjectProvider<CapabilityRegistry> registry;

  @org.springframework.beans.factory.annotation.Autowired
  public void setRegistry(final org.springframework.beans.factory.ObjectProvider<CapabilityRegistry> registry) {
    this.registry = registry;
  }

  public CapabilityConditions capabilities() {
    return new CapabilityConditions(registry);
  }

  public static class LogicalConditions
  {
    public Condition and(final Condition... conditions) {
      return () -> Arrays.stream(conditions).allMatch(Condition::isSatisfied);
    }

    public Condition or(final Condition... conditions) {
      return () -> Arrays.stream(conditions).anyMatch(Condition::isSatisfied);
    }

    public Condition not(final Condition condition) {
      return () -> !condition.isSatisfied();
    }
  }

  public static class NexusConditions
  {
    /**
     * The server is started: capabilities are evaluated only in a started context.
     */
    public Condition active() {
      return () -> true;
    }
  }

  public static class CapabilityConditions
  {
    private final org.springframework.beans.factory.ObjectProvider<CapabilityRegistry> registry;

    CapabilityConditions(final org.springframework.beans.factory.ObjectProvider<CapabilityRegistry> registry) {
      this.registry = registry;
    }

    /**
     * A capability of the type is active.
     */
    public Condition capabilityOfTypeActive(final CapabilityType type) {
      return () -> registry.getObject().get(CapabilityReferenceFilterBuilder.capabilities().withType(type)
          .includeNotExposed()).stream().anyMatch(reference -> reference.context().isActive());
    }

    public Condition passivateCapabilityDuringUpdate() {
      return () -> true;
    }

    /**
     * No other capability duplicates this one (the stand-in's descriptors report no duplicates).
     */
    public Condition capabilityHasNoDuplicates() {
      return () -> true;
    }
  }
}
