package com.telralix.nexus.common.configuration.validation;

import java.util.List;

/**
 * Outcome of a validation: whether it passed, and the errors found.
 */
public class ValidationResult
{
  private final boolean valid;

  private final List<String> errors;

  public ValidationResult(final boolean valid, final List<String> errors) {
    this.valid = valid;
    this.errors = errors;
  }

  public boolean isValid() {
    return valid;
  }

  public List<String> getErrors() {
    return errors;
  }
}
