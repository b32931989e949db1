/*
 * Stand-in for the host's validation constraints: the value, when given, is a URI.
 */
package org.sonatype.nexus.validation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;
import java.net.URISyntaxException;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = UriString.UriStringValidator.class)
public @interface UriString
{
  String message() default "Invalid URI";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class UriStringValidator
      implements ConstraintValidator<UriString, String>
  {
    @Override
    public boolean isValid(final String value, final ConstraintValidatorContext context) {
      try {
        return value == null || value.isEmpty() || new URI(value).getScheme() != null;
      }
      catch (URISyntaxException e) {
        return false;
      }
    }
  }
}
