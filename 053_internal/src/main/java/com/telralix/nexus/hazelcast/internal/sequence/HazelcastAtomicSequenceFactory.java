/*
 * Creates the named counters behind AtomicSequence. On a clustered node each sequence is a
 * Hazelcast IAtomicLong shared by all nodes under the same id. On a node that is not clustered,
 * the local factory creates the sequence instead.
 */
package com.telralix.nexus.hazelcast.internal.sequence;

import com.google.common.base.Preconditions;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;

import java.util.function.LongSupplier;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.sequence.AtomicSequence;
import org.sonatype.nexus.common.sequence.AtomicSequenceFactory;
import org.sonatype.nexus.common.sequence.LocalAtomicSequenceFactory;

@Named("hazelcast")
@Priority(Integer.MAX_VALUE)
@Singleton
public class HazelcastAtomicSequenceFactory
    implements AtomicSequenceFactory
{
  private static final String DISTRIBUTED_PREFIX = "nexus:atomic-sequence";

  private final NodeAccess nodeAccess;
  private final Provider<HazelcastInstance> hazelcastProvider;
  private final LocalAtomicSequenceFactory localSequenceFactory;

  @Inject
  public HazelcastAtomicSequenceFactory(
      final NodeAccess nodeAccess,
      final Provider<HazelcastInstance> hazelcastProvider,
      final LocalAtomicSequenceFactory localSequenceFactory)
  {
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
    this.hazelcastProvider = Preconditions.checkNotNull(hazelcastProvider);
    this.localSequenceFactory = Preconditions.checkNotNull(localSequenceFactory);
  }

  @Override
  public AtomicSequence create(final String id, final LongSupplier initialValue) {
    if (nodeAccess.isClustered()) {
      // The id is prefixed so that every node asking for the same id gets the same distributed
      // counter.
      IAtomicLong sequence = hazelcastProvider.get().getAtomicLong(DISTRIBUTED_PREFIX + ':' + id);
      // only the oldest node seeds the shared sequence; it is raised to the seed, never lowered
      if (nodeAccess.isOldestNode()) {
        long seed = initialValue.getAsLong();
        long current = sequence.get();
        // The loop re-reads after a failed compare-and-set and stops once the value is at least
        // the seed. For example, with a seed of 100 and a current value of 0, the value is set to
        // 100.
        while (current < seed && !sequence.compareAndSet(current, seed)) {
          current = sequence.get();
        }
      }
      // Each call increments the shared value and returns the result, so after seeding to 100 the
      // first value handed out is 101.
      return () -> sequence.incrementAndGet();
    }
    else {
      return localSequenceFactory.create(id, initialValue);
    }
  }
}
