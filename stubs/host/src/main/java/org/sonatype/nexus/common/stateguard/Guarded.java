/*
 * Stand-in for the host's state guard: a method runs only in the named states of its object.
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
public @interface Guarded
{
  String[] by();
}
