/*
 * Stand-in for the host's method security: a bean (other than a REST resource, whose methods PermissionFilter
 * checks) with a method or class carrying Shiro annotations is proxied; each call of such a method first checks
 * the annotations against the current subject (AuthorizingAnnotations), throwing Shiro's AuthorizationException.
 */
package org.sonatype.nexus.security.internal;

import java.lang.reflect.Method;

import javax.ws.rs.Path;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Component
public class AuthorizingAnnotationsPostProcessor
    extends AbstractBeanFactoryAwareAdvisingPostProcessor
{
  public AuthorizingAnnotationsPostProcessor() {
    StaticMethodMatcherPointcut pointcut = new StaticMethodMatcherPointcut()
    {
      @Override
      public boolean matches(final Method method, final Class<?> targetClass) {
        return AnnotationUtils.findAnnotation(targetClass, Path.class) == null
            && AuthorizingAnnotations.present(AopUtils.getMostSpecificMethod(method, targetClass), targetClass);
      }
    };
    MethodInterceptor check = invocation -> {
      Class<?> type = AopUtils.getTargetClass(invocation.getThis());
      AuthorizingAnnotations.check(AopUtils.getMostSpecificMethod(invocation.getMethod(), type), type);
      return invocation.proceed();
    };
    this.advisor = new DefaultPointcutAdvisor(pointcut, check);
    setProxyTargetClass(true);
    setBeforeExistingAdvisors(true);
  }
}
