/*
 * Stand-in for the host's capability API: a condition a capability's activation depends on, evaluated when the
 * capability changes.
 */
package org.sonatype.nexus.capability;

public interface Condition
{
  boolean isSatisfied();

  /**
   * Starts following what the condition depends on (the stand-in's conditions are evaluated when asked).
   */
  default Condition bind() {
    return this;
  }

  default Condition release() {
    return this;
  }
}
