/*
 * Stand-in for the host's state guard: an object that tells its current state.
 */
package org.sonatype.nexus.common.stateguard;

public interface StateGuardAware
{
  String getCurrentState();
}
