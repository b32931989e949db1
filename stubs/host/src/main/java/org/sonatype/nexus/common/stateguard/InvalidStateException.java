/*
 * Stand-in for the host's state guard: a guarded method was called in a state it does not allow.
 */
package org.sonatype.nexus.common.stateguard;

import java.util.Arrays;

public class InvalidStateException
    extends IllegalStateException
{
  public InvalidStateException(final String state, final String[] allowed) {
    super("Invalid state: " + state + "; allowed: " + Arrays.toString(allowed));
  }
}
