/*
 * Stand-in for the host's validation of REST calls: RESTEasy asks this validator for each resource method; one
 * with constrained parameters (a @Valid or @NotNull body, for example) has its arguments checked before the call
 * (MethodValidation), a violation answered 400 by ConstraintViolationExceptionMapper.
 */
package org.sonatype.nexus.rest.internal;

import java.lang.reflect.Method;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.validation.GeneralValidator;
import org.sonatype.nexus.validation.internal.MethodValidation;
import org.springframework.stereotype.Component;

@Component
@Provider
public class RestValidator
    implements GeneralValidator, ContextResolver<GeneralValidator>
{
  @Override
  public GeneralValidator getContext(final Class<?> type) {
    return this;
  }

  @Override
  public boolean isMethodValidatable(final Method method) {
    return MethodValidation.constrained(method);
  }

  @Override
  public void validateAllParameters(final HttpRequest request, final Object object, final Method method,
                                    final Object[] parameterValues, final Class<?>... groups)
  {
    MethodValidation.validate(object, method, parameterValues);
  }

  @Override
  public boolean isValidatable(final Class<?> type) {
    return false;
  }

  @Override
  public void validate(final HttpRequest request, final Object object, final Class<?>... groups) {
  }

  @Override
  public void validateReturnValue(final HttpRequest request, final Object object, final Method method,
                                  final Object returnValue, final Class<?>... groups)
  {
  }

  @Override
  public void checkViolations(final HttpRequest request) {
  }
}
