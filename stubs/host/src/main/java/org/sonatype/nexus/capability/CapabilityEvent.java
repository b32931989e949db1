/*
 * Stand-in for the host's capability events: posted by the registry as a capability changes.
 */
package org.sonatype.nexus.capability;

public abstract class CapabilityEvent
{
  private final CapabilityReference reference;

  protected CapabilityEvent(final CapabilityReference reference) {
    this.reference = reference;
  }

  public CapabilityReference getReference() {
    return reference;
  }

  public static class Created
      extends CapabilityEvent
  {
    public Created(final CapabilityReference reference) {
      super(reference);
    }
  }

  public static class AfterActivated
      extends CapabilityEvent
  {
    public AfterActivated(final CapabilityReference reference) {
      super(reference);
    }
  }

  public static class BeforePassivated
      extends CapabilityEvent
  {
    public BeforePassivated(final CapabilityReference reference) {
      super(reference);
    }
  }

  public static class AfterUpdate
      extends CapabilityEvent
  {
    public AfterUpdate(final CapabilityReference reference) {
      super(reference);
    }
  }

  public static class AfterRemove
      extends CapabilityEvent
  {
    public AfterRemove(final CapabilityReference reference) {
      super(reference);
    }
  }
}
