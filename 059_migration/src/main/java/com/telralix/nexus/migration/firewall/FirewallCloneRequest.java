package com.telralix.nexus.migration.firewall;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The cloning of one repository's violation history on IQ Server: its status, the message of its last failure
 * and when it is tried again, and whether the last pass changed it.
 */
public class FirewallCloneRequest
{
  public enum Status
  {
    PENDING,
    CLONING,
    COMPLETED,
    FAILED,
    IO_ERROR_CLONING,
    IO_ERROR_POLLING
  }

  private final Repository repository;

  private Status status = Status.PENDING;

  private String message;

  private DateTime retryAt = DateTime.now();

  private boolean changed;

  public FirewallCloneRequest(final Repository repository) {
    this.repository = checkNotNull(repository);
  }

  public Repository getRepository() {
    return repository;
  }

  public Status getStatus() {
    return status;
  }

  @Nullable
  public String getMessage() {
    return message;
  }

  public DateTime getRetryAt() {
    return retryAt;
  }

  public boolean isChanged() {
    return changed;
  }

  public boolean isRecoveringFromFailure() {
    return status == Status.FAILED || status == Status.IO_ERROR_CLONING || status == Status.IO_ERROR_POLLING;
  }

  void update(final Status status, @Nullable final String message, final DateTime retryAt) {
    this.changed = status != this.status;
    this.status = status;
    this.message = message;
    this.retryAt = retryAt;
  }

  void unchanged() {
    changed = false;
  }
}
