/*
 * Stand-in for the host's validation API: the base of the code's constraint validators.
 */
package org.sonatype.nexus.validation;

import java.lang.annotation.Annotation;

import javax.validation.ConstraintValidator;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class ConstraintValidatorSupport<A extends Annotation, T>
    extends ComponentSupport
    implements ConstraintValidator<A, T>
{
  @Override
  public void initialize(final A constraintAnnotation) {
  }
}
