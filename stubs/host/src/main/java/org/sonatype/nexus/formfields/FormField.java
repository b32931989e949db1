/*
 * Stand-in for the host's form fields: one entry of a task's or capability's settings form, whose value is kept
 * under its id.
 */
package org.sonatype.nexus.formfields;

import java.util.Map;

public interface FormField<T>
{
  String getType();

  String getId();

  String getLabel();

  String getHelpText();

  boolean isRequired();

  T getInitialValue();

  /**
   * Type-specific settings of the field (store, filters, limits).
   */
  Map<String, Object> getAttributes();
}
