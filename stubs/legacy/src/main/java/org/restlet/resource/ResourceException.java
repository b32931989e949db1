/*
 * Stand-in for Restlet 1.x (no registry serves it): a failure that answers with the given status.
 */
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException
    extends Exception
{
  private final Status status;

  public ResourceException(final Status status, final String description, final Throwable cause) {
    super(description, cause);
    this.status = status;
  }

  public ResourceException(final Status status, final String description) {
    this(status, description, null);
  }

  public ResourceException(final Status status, final Throwable cause) {
    this(status, cause == null ? null : cause.getMessage(), cause);
  }

  public ResourceException(final Status status) {
    this(status, (String) null);
  }

  /**
   * A server error (500) caused by the failure.
   */
  public ResourceException(final Throwable cause) {
    this(Status.SERVER_ERROR_INTERNAL, cause);
  }

  public Status getStatus() {
    return status;
  }
}
