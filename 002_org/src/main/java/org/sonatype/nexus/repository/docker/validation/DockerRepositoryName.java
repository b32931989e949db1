package org.sonatype.nexus.repository.docker.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A new Docker repository's name has no upper case letters (a registry refuses such image names).
 */
@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = DockerRepositoryNameValidator.class)
public @interface DockerRepositoryName
{
  String message() default "Docker repository names must be lower case";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
