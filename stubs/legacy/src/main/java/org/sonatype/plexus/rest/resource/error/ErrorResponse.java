/*
 * Stand-in for the older host's REST layer: the body of an error answer.
 */
package org.sonatype.plexus.rest.resource.error;

import java.util.ArrayList;
import java.util.List;

public class ErrorResponse
{
  private final List<ErrorMessage> errors = new ArrayList<>();

  public List<ErrorMessage> getErrors() {
    return errors;
  }

  public void addError(final ErrorMessage error) {
    errors.add(error);
  }
}
