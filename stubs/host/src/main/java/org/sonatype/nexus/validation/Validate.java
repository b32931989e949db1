/*
 * Stand-in for the host's validation API: marks a method whose @Valid arguments are checked in the given groups
 * (validation.internal.ValidatePostProcessor for beans; REST resource methods are checked by rest.internal.RestValidator).
 */
package org.sonatype.nexus.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Validate
{
  Class<?>[] groups() default {};
}
