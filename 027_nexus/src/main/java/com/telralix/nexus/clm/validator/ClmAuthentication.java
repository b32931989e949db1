package com.telralix.nexus.clm.validator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * The authentication of an IQ Server connection is complete: USER has a username and a password, PKI has
 * neither.
 */
@Documented
@Target(TYPE)
@Retention(RUNTIME)
@Constraint(validatedBy = ClmAuthenticationValidator.class)
public @interface ClmAuthentication
{
  String message() default "USER authentication needs a username and a password, PKI authentication neither";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
