/*
 * Stand-in for the older host's security: one property of a privilege type, as the UI shows it.
 */
package org.sonatype.security.realms.privileges;

public interface PrivilegePropertyDescriptor
{
  String getId();

  String getName();

  String getType();

  String getHelpText();
}
