package com.telralix.nexus.scm.api.model;

/**
 * The outcome of a check, with a message saying what is wrong when it failed.
 */
public class ValidationResult
{
  private final boolean valid;

  private final String message;

  public ValidationResult(final boolean valid) {
    this(valid, null);
  }

  public ValidationResult(final boolean valid, final String message) {
    this.valid = valid;
    this.message = message;
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }
}
