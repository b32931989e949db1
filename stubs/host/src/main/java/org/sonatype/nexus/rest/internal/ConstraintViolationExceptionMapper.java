/*
 * Stand-in for the host's REST API: violated constraints are answered 400 with the validation errors, one
 * {"id", "message"} each; the id names the field (its path within the argument), or the argument itself.
 */
package org.sonatype.nexus.rest.internal;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.sonatype.nexus.rest.ExceptionMapperSupport;
import org.sonatype.nexus.rest.ValidationErrorXO;
import org.springframework.stereotype.Component;

@Component
@Provider
public class ConstraintViolationExceptionMapper
    extends ExceptionMapperSupport<ConstraintViolationException>
{
  @Override
  protected Response convert(final ConstraintViolationException exception, final String id) {
    List<ValidationErrorXO> errors = new ArrayList<>();
    for (ConstraintViolation<?> violation : exception.getConstraintViolations()) {
      errors.add(new ValidationErrorXO(field(violation.getPropertyPath()), violation.getMessage()));
    }
    return Response.status(Response.Status.BAD_REQUEST).entity(errors).type(MediaType.APPLICATION_JSON).build();
  }

  private static String field(final Path path) {
    String parameter = null;
    List<String> names = new ArrayList<>();
    for (Path.Node node : path) {
      switch (node.getKind()) {
        case METHOD, CONSTRUCTOR, RETURN_VALUE, CROSS_PARAMETER -> {
        }
        case PARAMETER -> parameter = node.getName();
        default -> {
          if (node.getName() != null) {
            names.add(node.getName());
          }
        }
      }
    }
    if (!names.isEmpty()) {
      return String.join(".", names);
    }
    return parameter != null ? parameter : path.toString();
  }
}
