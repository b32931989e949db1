/*
 * Stand-in for the host's REST model: one validation error, the value it is about and its message.
 */
package org.sonatype.nexus.rest;

public class ValidationErrorXO
{
  private final String id;

  private final String message;

  public ValidationErrorXO(final String message) {
    this("*", message);
  }

  public ValidationErrorXO(final String id, final String message) {
    this.id = id;
    this.message = message;
  }

  public String getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }
}
