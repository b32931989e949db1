/*
 * Stand-in for the older host's sequences: sequences held in this node's memory.
 */
package org.sonatype.nexus.common.sequence;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import javax.inject.Named;
import javax.inject.Singleton;

@Named("local")
@Singleton
public class LocalAtomicSequenceFactory
    implements AtomicSequenceFactory
{
  @Override
  public AtomicSequence create(final String id, final LongSupplier initialValue) {
    AtomicLong sequence = new AtomicLong(initialValue.getAsLong());
    return sequence::incrementAndGet;
  }
}
