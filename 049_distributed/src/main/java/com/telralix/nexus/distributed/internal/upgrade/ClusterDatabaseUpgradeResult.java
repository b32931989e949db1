/*
 * Holds the outcome of a cluster database upgrade in a form Jackson can read and write. The
 * one-argument constructor marks success, and the two-argument one marks failure and records
 * whether it is recoverable. The private no-argument constructor and the setters let Jackson build
 * an instance, and isError, which is the negation of successful, is left out of the JSON.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Result of a cluster database upgrade.
 */
public class ClusterDatabaseUpgradeResult
{
  private String message;

  private Boolean recoverable;

  private boolean successful;

  private ClusterDatabaseUpgradeResult() {
    // json
  }

  public ClusterDatabaseUpgradeResult(String message) {
    // Both constructors reject a null message, but setMessage does not check it.
    this.message = Preconditions.checkNotNull(message);
    this.successful = true;
  }

  public ClusterDatabaseUpgradeResult(String message, boolean recoverable) {
    this.message = Preconditions.checkNotNull(message);
    this.successful = false;
    this.recoverable = recoverable;
  }

  public String getMessage() {
    return message;
  }

  @JsonIgnore
  public boolean isError() {
    return !successful;
  }

  @Nullable
  public Boolean isRecoverable() {
    return recoverable;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public void setRecoverable(Boolean recoverable) {
    this.recoverable = recoverable;
  }

  public void setSuccessful(final boolean successful) {
    this.successful = successful;
  }
}
