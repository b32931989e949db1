/*
 * Stand-in for the host's validation API: the value must be an absolute URL (null passes).
 */
package org.sonatype.nexus.validation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = UrlString.Validator.class)
public @interface UrlString
{
  String message() default "Invalid URL";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class Validator
      implements ConstraintValidator<UrlString, String>
  {
    @Override
    public boolean isValid(final String value, final ConstraintValidatorContext context) {
      if (value == null) {
        return true;
      }
      try {
        return URI.create(value).toURL() != null;
      }
      catch (Exception e) {
        return false;
      }
    }
  }
}
