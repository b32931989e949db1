/*
 * Stand-in for the older host's capabilities: checks the properties of a capability before they
 * are stored.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;

public interface Validator
{
  /**
   * Whether the properties pass; by default, whether validate finds no violation. A validator implements this
   * or validate.
   */
  default boolean isValid(Map<String, String> properties) {
    return validate(properties).isValid();
  }

  /**
   * Checks the properties, telling what failed; by default one violation, explained by explainInvalid, when
   * isValid fails.
   */
  default ValidationResult validate(final Map<String, String> properties) {
    return isValid(properties) ? ValidationResult.VALID : new DefaultValidationResult().add(explainInvalid());
  }

  default String explainValid() {
    return "Valid";
  }

  default String explainInvalid() {
    return "Invalid";
  }
}
