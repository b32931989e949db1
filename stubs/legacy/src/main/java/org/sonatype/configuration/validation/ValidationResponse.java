/*
 * Stand-in for the older host's configuration library: the errors and warnings of a validation.
 */
package org.sonatype.configuration.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationResponse
{
  private final List<ValidationMessage> validationErrors = new ArrayList<>();

  private final List<ValidationMessage> validationWarnings = new ArrayList<>();

  private ValidationContext context;

  /**
   * Valid while no error was added.
   */
  public boolean isValid() {
    return validationErrors.isEmpty();
  }

  public List<ValidationMessage> getValidationErrors() {
    return validationErrors;
  }

  public List<ValidationMessage> getValidationWarnings() {
    return validationWarnings;
  }

  public void addValidationError(final ValidationMessage message) {
    validationErrors.add(message);
  }

  public void addValidationError(final String message) {
    addValidationError(new ValidationMessage("*", message));
  }

  public void addValidationWarning(final ValidationMessage message) {
    validationWarnings.add(message);
  }

  public void addValidationWarning(final String message) {
    addValidationWarning(new ValidationMessage("*", message));
  }

  public ValidationContext getContext() {
    if (context == null) {
      context = doGetContext();
    }
    return context;
  }

  public void setContext(final ValidationContext context) {
    this.context = context;
  }

  /**
   * The context to use when none was set; subclasses give their own kind.
   */
  protected ValidationContext doGetContext() {
    return null;
  }

  /**
   * Adds the errors and warnings of the other response to this one.
   */
  public void append(final ValidationResponse other) {
    validationErrors.addAll(other.getValidationErrors());
    validationWarnings.addAll(other.getValidationWarnings());
  }
}
