/*
 * Stand-in for the older host's form fields: base of the fields.
 */
package org.sonatype.nexus.formfields;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AbstractFormField
    implements FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  private final String regexValidation;

  private Object initialValue;

  protected AbstractFormField(final String id, final String label, final String helpText, final boolean required,
                              final String regexValidation)
  {
    this.id = checkNotNull(id);
    this.label = label;
    this.helpText = helpText;
    this.required = required;
    this.regexValidation = regexValidation;
  }

  public AbstractFormField withInitialValue(final Object initialValue) {
    this.initialValue = initialValue;
    return this;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public String getHelpText() {
    return helpText;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public String getRegexValidation() {
    return regexValidation;
  }

  @Override
  public Object getInitialValue() {
    return initialValue;
  }
}
