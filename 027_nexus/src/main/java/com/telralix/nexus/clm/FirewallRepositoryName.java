/*
 * Bean Validation constraint for fields and parameters, checked at runtime by
 * FirewallRepositoryNameValidator; a violation reports the default message unless the annotation
 * gives another.
 */
package com.telralix.nexus.clm;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * The name of an existing repository whose format the firewall supports.
 */
@Documented
@Target({FIELD, PARAMETER})
@Retention(RUNTIME)
@Constraint(validatedBy = FirewallRepositoryNameValidator.class)
public @interface FirewallRepositoryName
{
  String message() default "Repository not supported by Firewall";

  // Every Bean Validation constraint must declare groups and payload members; both default to
  // empty.
  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
