package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Creates the bean only when the active edition is one of those named, see {@link OnEditionCondition}.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(OnEditionCondition.class)
public @interface ConditionalOnEdition
{
  String[] edition() default {};

  boolean pro() default false;

  boolean cloud() default false;

  boolean community() default false;
}
