/*
 * Stand-in for the host's feature flags: a class, or every class of a package, is a bean only while the flag (a
 * setting of that name) is on.
 */
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface FeatureFlag
{
  String name();

  boolean enabledByDefault() default false;
}
