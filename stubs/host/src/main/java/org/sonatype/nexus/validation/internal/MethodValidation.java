/*
 * Stand-in for the host's bean validation: checks the arguments of a method against the constraints of its
 * parameters (@NotNull, @Valid, ...) with Hibernate Validator, in the groups its @Validate names (else the default
 * group), and throws ConstraintViolationException for the violations. A method may restate or add the parameter
 * constraints of a method it overrides (the resources restate those of their documented interfaces).
 */
package org.sonatype.nexus.validation.internal;

import java.lang.reflect.Method;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.groups.Default;
import javax.validation.metadata.MethodDescriptor;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.sonatype.nexus.validation.Validate;
import org.springframework.core.annotation.AnnotationUtils;

public final class MethodValidation
{
  private static final Validator VALIDATOR = Validation.byProvider(HibernateValidator.class).configure()
      .messageInterpolator(new ParameterMessageInterpolator())
      .allowOverridingMethodAlterParameterConstraint(true)
      .allowParallelMethodsDefineParameterConstraints(true)
      .allowMultipleCascadedValidationOnReturnValues(true)
      .buildValidatorFactory().getValidator();

  private MethodValidation() {
  }

  /**
   * Whether a parameter of the method has a constraint or is cascaded.
   */
  public static boolean constrained(final Method method) {
    MethodDescriptor descriptor = VALIDATOR.getConstraintsForClass(method.getDeclaringClass())
        .getConstraintsForMethod(method.getName(), method.getParameterTypes());
    return descriptor != null && descriptor.hasConstrainedParameters();
  }

  public static void validate(final Object target, final Method method, final Object[] arguments) {
    Validate validate = AnnotationUtils.findAnnotation(method, Validate.class);
    Class<?>[] groups = validate == null || validate.groups().length == 0 ? new Class<?>[]{Default.class}
        : validate.groups();
    Set<ConstraintViolation<Object>> violations =
        VALIDATOR.forExecutables().validateParameters(target, method, arguments, groups);
    if (!violations.isEmpty()) {
      throw new ConstraintViolationException(violations);
    }
  }
}
