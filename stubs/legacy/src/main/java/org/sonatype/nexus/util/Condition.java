/*
 * Stand-in for the older host's utilities: a yes/no test asked when needed.
 */
package org.sonatype.nexus.util;

public interface Condition
{
  boolean isSatisfied();
}
