/*
 * Stand-in for the older host's capabilities: the outcome of a validator, valid while it holds no violation.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Collections;
import java.util.Map;

public interface ValidationResult
{
  ValidationResult VALID = Collections::emptyMap;

  /**
   * The failures, each message by the key of the property it concerns ("*" for none in particular).
   */
  Map<String, String> violations();

  default boolean isValid() {
    return violations().isEmpty();
  }
}
