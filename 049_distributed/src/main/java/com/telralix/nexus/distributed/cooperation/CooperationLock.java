package com.telralix.nexus.distributed.cooperation;

/**
 * Interface representing a lock that holds cooperation for the provided cooperation key.
 */
public interface CooperationLock
{
  /**
   * Returns true if the lock was successfully acquired.
   */
  boolean isAcquired();

  /**
   * Returns the cooperation key that this lock represents.
   */
  String getCooperationKey();

  /**
   * Returns the duration in seconds for which this lock is valid.
   */
  long getDurationSeconds();

  /**
   * Returns the ID of the node that owns this lock.
   */
  String getNodeId();
}
