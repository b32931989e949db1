package org.sonatype.nexus.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Marks a class or method as being protected by a Feature Flag.
 *
 * These flags cause functionality to be disabled unless explicitly enabled.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface FeatureFlaggedMethod
{
  /**
   * The flag name.
   */
  String name() default "";

  /**
   * The state to assume when the flag state isn't specified.
   *
   * Set to true if the flag should enable the functionality when not specified, or
   * false (the default) if it should disable the functionality when not specified.
   */
  boolean enabledByDefault() default false;
}
