/*
 * Stand-in for OpenSAML 4.1+'s SAML 2.0 assertion validator (OpenSAML 4.0.1, the one version served, has this
 * class without the constructor taking an AssertionValidator that Spring Security's SAML provider calls): checks
 * an assertion's version, signature, conditions (time window and each condition by its validator), subject
 * confirmations (one must be confirmed by the validator of its method) and statements that have a validator.
 */
package org.opensaml.saml.saml2.assertion;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.assertion.AssertionValidationException;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Condition;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Statement;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.xmlsec.signature.support.SignaturePrevalidator;
import org.opensaml.xmlsec.signature.support.SignatureTrustEngine;

public class SAML20AssertionValidator
{
  public static final Duration DEFAULT_CLOCK_SKEW = Duration.ofMinutes(5);

  private final Map<QName, ConditionValidator> conditionValidators = new HashMap<>();

  private final Map<String, SubjectConfirmationValidator> confirmationValidators = new HashMap<>();

  private final Map<QName, StatementValidator> statementValidators = new HashMap<>();

  @Nullable
  private final AssertionValidator assertionValidator;

  /**
   * The trust engine and signature prevalidator are accepted but ignored in this stub, while
   * OpenSAML keeps them to verify signed assertions.
   */
  public SAML20AssertionValidator(@Nullable final Collection<ConditionValidator> newConditionValidators,
                                  @Nullable final Collection<SubjectConfirmationValidator> newConfirmationValidators,
                                  @Nullable final Collection<StatementValidator> newStatementValidators,
                                  @Nullable final AssertionValidator newAssertionValidator,
                                  @Nullable final SignatureTrustEngine newTrustEngine,
                                  @Nullable final SignaturePrevalidator newSignaturePrevalidator)
  {
    if (newConditionValidators != null) {
      newConditionValidators.forEach(v -> conditionValidators.put(v.getServicedCondition(), v));
    }
    if (newConfirmationValidators != null) {
      newConfirmationValidators.forEach(v -> confirmationValidators.put(v.getServicedMethod(), v));
    }
    if (newStatementValidators != null) {
      newStatementValidators.forEach(v -> statementValidators.put(v.getServicedStatement(), v));
    }
    this.assertionValidator = newAssertionValidator;
  }

  /**
   * The clock skew the context allows (the validators of conditions and confirmations read it too).
   */
  public static Duration getClockSkew(final ValidationContext context) {
    Object skew = context.getStaticParameters().get(SAML2AssertionValidationParameters.CLOCK_SKEW);
    return skew instanceof Duration duration ? duration.abs() : DEFAULT_CLOCK_SKEW;
  }

  public ValidationResult validate(final Assertion assertion, final ValidationContext context)
      throws AssertionValidationException
  {
    if (assertion.getVersion() != SAMLVersion.VERSION_20) {
      context.setValidationFailureMessage("Assertion " + assertion.getID() + " is not a SAML 2.0 assertion");
      return ValidationResult.INVALID;
    }
    ValidationResult result = validateSignature(assertion, context);
    if (result == ValidationResult.VALID) {
      result = validateConditions(assertion, context);
    }
    if (result == ValidationResult.VALID) {
      result = validateSubjectConfirmation(assertion, context);
    }
    if (result == ValidationResult.VALID) {
      result = validateStatements(assertion, context);
    }
    if (result == ValidationResult.VALID && assertionValidator != null) {
      result = assertionValidator.validate(assertion, context);
    }
    return result;
  }

  /**
   * An unsigned assertion passes unless a signature is required; a signed one has no trust engine to check it here.
   */
  protected ValidationResult validateSignature(final Assertion assertion, final ValidationContext context)
      throws AssertionValidationException
  {
    // Any signed assertion ends as INDETERMINATE here because its signature is never checked.
    // OpenSAML instead prevalidates the signature and verifies it with the trust engine, and can
    // pass a validly signed assertion.
    if (assertion.isSigned()) {
      context.setValidationFailureMessage("No trust engine to check the signature of assertion " + assertion.getID());
      return ValidationResult.INDETERMINATE;
    }
    if (Boolean.TRUE.equals(context.getStaticParameters().get(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED))) {
      context.setValidationFailureMessage("Assertion " + assertion.getID() + " is not signed");
      return ValidationResult.INVALID;
    }
    return ValidationResult.VALID;
  }

  private ValidationResult validateConditions(final Assertion assertion, final ValidationContext context)
      throws AssertionValidationException
  {
    Conditions conditions = assertion.getConditions();
    if (conditions == null) {
      return ValidationResult.VALID;
    }
    Duration skew = getClockSkew(context);
    Instant now = Instant.now();
    if (conditions.getNotBefore() != null && now.plus(skew).isBefore(conditions.getNotBefore())) {
      context.setValidationFailureMessage("Assertion " + assertion.getID() + " is not yet valid");
      return ValidationResult.INVALID;
    }
    if (conditions.getNotOnOrAfter() != null && !now.minus(skew).isBefore(conditions.getNotOnOrAfter())) {
      context.setValidationFailureMessage("Assertion " + assertion.getID() + " has expired");
      return ValidationResult.INVALID;
    }
    for (Condition condition : conditions.getConditions()) {
      ConditionValidator validator = conditionValidators.get(condition.getElementQName());
      if (validator == null && condition.getSchemaType() != null) {
        validator = conditionValidators.get(condition.getSchemaType());
      }
      if (validator == null) {
        context.setValidationFailureMessage("Unknown condition " + condition.getElementQName() + " in assertion "
            + assertion.getID());
        return ValidationResult.INDETERMINATE;
      }
      ValidationResult result = validator.validate(condition, assertion, context);
      if (result != ValidationResult.VALID) {
        return result;
      }
    }
    return ValidationResult.VALID;
  }

  private ValidationResult validateSubjectConfirmation(final Assertion assertion, final ValidationContext context)
      throws AssertionValidationException
  {
    if (assertion.getSubject() == null || assertion.getSubject().getSubjectConfirmations().isEmpty()) {
      context.setValidationFailureMessage("Assertion " + assertion.getID() + " has no subject confirmation");
      return ValidationResult.INVALID;
    }
    for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
      SubjectConfirmationValidator validator = confirmationValidators.get(confirmation.getMethod());
      if (validator != null && validator.validate(confirmation, assertion, context) == ValidationResult.VALID) {
        context.getDynamicParameters()
            .put(SAML2AssertionValidationParameters.CONFIRMED_SUBJECT_CONFIRMATION, confirmation);
        return ValidationResult.VALID;
      }
    }
    if (context.getValidationFailureMessage() == null) {
      context.setValidationFailureMessage("No subject confirmation of assertion " + assertion.getID() + " is met");
    }
    return ValidationResult.INVALID;
  }

  private ValidationResult validateStatements(final Assertion assertion, final ValidationContext context)
      throws AssertionValidationException
  {
    for (Statement statement : assertion.getStatements()) {
      StatementValidator validator = statementValidators.get(statement.getElementQName());
      if (validator != null) {
        ValidationResult result = validator.validate(statement, assertion, context);
        if (result != ValidationResult.VALID) {
          return result;
        }
      }
    }
    return ValidationResult.VALID;
  }
}
