/*
 * Stand-in for the older host's capabilities: a validation result that violations are added to.
 */
package org.sonatype.nexus.plugins.capabilities.support.validator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.ValidationResult;

public class DefaultValidationResult
    implements ValidationResult
{
  private final Map<String, String> violations = new LinkedHashMap<>();

  public DefaultValidationResult add(final String key, final String message) {
    violations.put(key, message);
    return this;
  }

  public DefaultValidationResult add(final String message) {
    return add("*", message);
  }

  @Override
  public Map<String, String> violations() {
    return violations;
  }

  @Override
  public String toString() {
    return violations.toString();
  }
}
