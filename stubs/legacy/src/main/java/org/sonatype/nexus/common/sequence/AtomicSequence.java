/*
 * Stand-in for the older host's sequences: hands out increasing numbers.
 */
package org.sonatype.nexus.common.sequence;

@FunctionalInterface
public interface AtomicSequence
{
  long next();
}
