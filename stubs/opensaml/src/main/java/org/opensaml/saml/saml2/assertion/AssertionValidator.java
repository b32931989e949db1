/*
 * Stand-in for OpenSAML 4.1+'s assertion validator hook (OpenSAML 4.0.1, the one version served, lacks it): an
 * extra check of a whole assertion that SAML20AssertionValidator runs after its own.
 */
package org.opensaml.saml.saml2.assertion;

import org.opensaml.saml.common.assertion.AssertionValidationException;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.core.Assertion;

public interface AssertionValidator
{
  ValidationResult validate(Assertion assertion, ValidationContext context) throws AssertionValidationException;
}
