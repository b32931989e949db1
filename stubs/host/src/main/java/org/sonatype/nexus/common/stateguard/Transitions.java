/*
 * Stand-in for the host's state guard: a method that runs only in the "from" states of its object and moves it to
 * the "to" state when it returns (to the guard's failure state when it throws). Applied by TransitionsAspect.
 */
package org.sonatype.nexus.common.stateguard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transitions
{
  String[] from() default {};

  String to();
}
