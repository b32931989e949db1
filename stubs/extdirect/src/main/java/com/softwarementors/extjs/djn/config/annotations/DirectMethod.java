/*
 * Stand-in for the ExtDirect library's annotation: a method a UI calls.
 */
package com.softwarementors.extjs.djn.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DirectMethod
{
  String method() default "";
}
