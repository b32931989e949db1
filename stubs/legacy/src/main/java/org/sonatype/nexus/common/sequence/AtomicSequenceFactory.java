/*
 * Stand-in for the older host's sequences: makes named sequences.
 */
package org.sonatype.nexus.common.sequence;

import java.util.function.LongSupplier;

public interface AtomicSequenceFactory
{
  /**
   * A sequence whose first number follows the initial value.
   */
  AtomicSequence create(String id, LongSupplier initialValue);
}
