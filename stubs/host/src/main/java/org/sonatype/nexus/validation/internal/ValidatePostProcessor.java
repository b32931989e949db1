/*
 * Stand-in for the host's validation of beans: a bean (other than a REST resource, whose calls RestValidator
 * checks) with @Validate methods is proxied; each call of such a method first checks its arguments
 * (MethodValidation), throwing ConstraintViolationException.
 */
package org.sonatype.nexus.validation.internal;

import java.lang.reflect.Method;

import javax.ws.rs.Path;

import org.aopalliance.intercept.MethodInterceptor;
import org.sonatype.nexus.validation.Validate;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Component
public class ValidatePostProcessor
    extends AbstractBeanFactoryAwareAdvisingPostProcessor
{
  public ValidatePostProcessor() {
    StaticMethodMatcherPointcut pointcut = new StaticMethodMatcherPointcut()
    {
      @Override
      public boolean matches(final Method method, final Class<?> targetClass) {
        return AnnotationUtils.findAnnotation(targetClass, Path.class) == null && AnnotationUtils
            .findAnnotation(AopUtils.getMostSpecificMethod(method, targetClass), Validate.class) != null;
      }
    };
    MethodInterceptor check = invocation -> {
      Object target = invocation.getThis();
      MethodValidation.validate(target,
          AopUtils.getMostSpecificMethod(invocation.getMethod(), AopUtils.getTargetClass(target)),
          invocation.getArguments());
      return invocation.proceed();
    };
    this.advisor = new DefaultPointcutAdvisor(pointcut, check);
    setProxyTargetClass(true);
  }
}
