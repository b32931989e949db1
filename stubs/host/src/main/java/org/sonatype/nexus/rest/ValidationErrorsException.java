/*
 * Stand-in for the host's REST API: a request refused for invalid values; answered 400 with the list of errors
 * ({"id", "message"}; id "*" for an error of the whole request).
 */
package org.sonatype.nexus.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ValidationErrorsException
    extends RuntimeException
{
  private final List<Map<String, String>> errors = new ArrayList<>();

  public ValidationErrorsException() {
  }

  public ValidationErrorsException(final String message) {
    this(message, null);
  }

  public ValidationErrorsException(final String message, final Throwable cause) {
    super(message, cause);
    withError("*", message);
  }

  public ValidationErrorsException withError(final String id, final String message) {
    errors.add(Map.of("id", id, "message", String.valueOf(message)));
    return this;
  }

  public ValidationErrorsException withErrors(final List<ValidationErrorXO> validationErrors) {
    validationErrors.forEach(error -> withError(error.getId(), error.getMessage()));
    return this;
  }

  public List<Map<String, String>> getErrors() {
    return errors;
  }

  public List<ValidationErrorXO> getValidationErrors() {
    return errors.stream().map(e -> new ValidationErrorXO(e.get("id"), e.get("message"))).toList();
  }

  @Override
  public String getMessage() {
    return errors.stream().map(e -> e.get("message")).reduce((a, b) -> a + ", " + b).orElse(super.getMessage());
  }
}
