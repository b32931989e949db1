/*
 * Stand-in for the older host's form fields: a field of a form the UI shows.
 */
package org.sonatype.nexus.formfields;

public interface FormField
{
  String getId();

  String getLabel();

  String getHelpText();

  boolean isRequired();

  /**
   * A regular expression the value must match, or null.
   */
  String getRegexValidation();

  Object getInitialValue();
}
