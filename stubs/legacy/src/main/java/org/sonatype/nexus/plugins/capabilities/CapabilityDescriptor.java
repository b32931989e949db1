/*
 * Stand-in for the older host's capabilities: describes a type of capability and its form.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.List;

import org.sonatype.nexus.formfields.FormField;

public interface CapabilityDescriptor
{
  CapabilityType type();

  String name();

  List<FormField> formFields();

  /**
   * Checks new properties; null: none.
   */
  Validator validator();

  /**
   * Checks the changed properties of an existing capability; null: none.
   */
  Validator validator(CapabilityIdentity id);

  String about();
}
