/*
 * Stand-in for the host's scheduler API: the server's recovery mode, in which tasks that could harm a store under
 * repair do not run.
 */
package org.sonatype.nexus.scheduling;

public interface RecoveryModeService
{
  boolean isRecoveryMode();

  void enableRecoveryMode();

  void disableRecoveryMode();

  /**
   * Throws IllegalStateException, naming the action, while recovery mode is on.
   */
  void ensureNotInRecoveryMode(String action);
}
