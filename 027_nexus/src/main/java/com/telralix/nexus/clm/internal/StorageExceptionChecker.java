package com.telralix.nexus.clm.internal;

/**
 * A component that tells us if a particular exception being thrown in the call stack during an attempt to make a
 * connection to the storage layer represents a condition where a retry attempt would likely succeed.
 */
public interface StorageExceptionChecker {

  /**
   * Returns true when retrying the storage call would likely succeed; RetryWhitelist asks this
   * before its IOException check.
   */
  boolean isRetryException(Exception e);

}
