/*
 * Stand-in for the older host's capabilities: a condition a capability's activation depends on;
 * it follows its state while bound.
 */
package org.sonatype.nexus.plugins.capabilities;

public interface Condition
{
  boolean isSatisfied();

  Condition bind();

  Condition release();

  String explainSatisfied();

  String explainUnsatisfied();
}
