/*
 * Stand-in for the host's upload API: a field of an upload form.
 */
package org.sonatype.nexus.repository.upload;

public class UploadFieldDefinition
{
  public enum Type
  {
    STRING, BOOLEAN, FILE
  }

  private final String name;

  private final String displayName;

  private final String helpText;

  private final boolean optional;

  private final Type type;

  private final String group;

  public UploadFieldDefinition(final String name, final String displayName, final String helpText,
                               final boolean optional, final Type type, final String group)
  {
    this.name = name;
    this.displayName = displayName;
    this.helpText = helpText;
    this.optional = optional;
    this.type = type;
    this.group = group;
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
