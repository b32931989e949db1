/*
 * Stand-in for the host's component descriptions: a name shown for a component (for example a realm).
 */
package org.sonatype.nexus.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Description
{
  String value();
}
