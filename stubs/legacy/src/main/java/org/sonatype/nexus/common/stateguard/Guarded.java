/*
 * Stand-in for the older host's state guard: a method the host lets run only while the component
 * is in one of the named states.
 */
package org.sonatype.nexus.common.stateguard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Guarded
{
  String[] by();
}
