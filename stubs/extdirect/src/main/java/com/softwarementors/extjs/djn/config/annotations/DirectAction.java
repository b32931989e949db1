/*
 * Stand-in for the ExtDirect library's annotation: a class whose methods a UI calls under the action name.
 */
package com.softwarementors.extjs.djn.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DirectAction
{
  String action() default "";
}
