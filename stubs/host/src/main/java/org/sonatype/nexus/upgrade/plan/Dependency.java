// Stand-in for the host's upgrade-plan dependency contract (a step's ordering condition), written from its callers.
package org.sonatype.nexus.upgrade.plan;

/**
 * A condition one plan item places on the others: it is met by the items for which {@link #satisfiedBy} is true.
 */
public interface Dependency<T>
{
  boolean satisfiedBy(T other);
}
