/*
 * Stand-in for the host's upload API: a field of an upload form.
 */
package org.sonatype.nexus.repository.upload;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UploadFieldDefinition
{
  public enum Type
  {
    STRING, BOOLEAN, FILE, SELECT
  }

  private final String name;

  private final String displayName;

  private final String helpText;

  private final boolean optional;

  private final Type type;

  private final String group;

  private final Map<String, String> options;

  public UploadFieldDefinition(final String name, final String displayName, final String helpText,
                               final boolean optional, final Type type, final String group)
  {
    this(name, displayName, helpText, optional, type, group, Map.of());
  }

  /**
   * A field shown by its name, capitalised.
   */
  public UploadFieldDefinition(final String name, final String helpText, final boolean optional, final Type type,
                               final String group)
  {
    this(name, StringUtils.capitalize(name), helpText, optional, type, group);
  }

  public UploadFieldDefinition(final String name, final boolean optional, final Type type) {
    this(name, null, optional, type, null);
  }

  /**
   * A field whose value is one of the options (value: label), as a SELECT field has.
   */
  public UploadFieldDefinition(final String name, final String displayName, final String helpText,
                               final boolean optional, final Type type, final String group,
                               final Map<String, String> options)
  {
    this.options = options;
    this.name = name;
    this.displayName = displayName;
    this.helpText = helpText;
    this.optional = optional;
    this.type = type;
    this.group = group;
  }

  public Map<String, String> getOptions() {
    return options;
  }

  /**
   * A field shown under its name, without help text.
   */
  public UploadFieldDefinition(final String name, final boolean optional, final Type type, final String group) {
    this(name, name, null, optional, type, group);
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getHelpText() {
    return helpText;
  }

  public boolean isOptional() {
    return optional;
  }

  public Type getType() {
    return type;
  }

  public String getGroup() {
    return group;
  }
}
