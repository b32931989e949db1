/*
 * Stand-in for Restlet 1.x (no registry serves it): the answer to a call.
 */
package org.restlet.data;

public class Response
{
  private Status status;

  private String description;

  public void setStatus(final Status status, final String description) {
    this.status = status;
    this.description = description;
  }

  public Status getStatus() {
    return status;
  }

  public String getDescription() {
    return description;
  }
}
