/*
 * Stand-in for the host's capability API: describes a capability type a plugin offers.
 */
package org.sonatype.nexus.capability;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.formfields.FormField;

public interface CapabilityDescriptor
{
  CapabilityType type();

  /**
   * The type's name as shown to users.
   */
  default String name() {
    return type().toString();
  }

  /**
   * Whether capabilities of this type are shown to (and exported for) users.
   */
  boolean isExposed();

  /**
   * Whether a capability with these properties would duplicate one that exists (other than the one with the id).
   */
  boolean isDuplicated(@Nullable String id, Map<String, String> properties);

  /**
   * The fields of the type's form (a password field's value is kept as a secret).
   */
  default List<FormField> formFields() {
    return List.of();
  }
}
