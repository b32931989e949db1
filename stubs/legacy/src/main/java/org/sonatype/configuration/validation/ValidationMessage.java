/*
 * Stand-in for the older host's configuration library: one finding of a validation, tied to a key
 * (the field).
 */
package org.sonatype.configuration.validation;

public class ValidationMessage
{
  private final String key;

  private final String message;

  public ValidationMessage(final String key, final String message) {
    this.key = key;
    this.message = message;
  }

  public String getKey() {
    return key;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return key + ": " + message;
  }

  /**
   * The message, for showing in a form beside the field.
   */
  public String getShortMessage() {
    return message;
  }
}
