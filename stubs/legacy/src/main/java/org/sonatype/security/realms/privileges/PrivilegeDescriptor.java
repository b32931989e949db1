/*
 * Stand-in for the older host's security: a type of privilege: its properties, and how a privilege of the
 * type becomes a permission.
 */
package org.sonatype.security.realms.privileges;

import java.util.List;
import org.sonatype.security.model.CPrivilege;

public interface PrivilegeDescriptor
{
  String getType();

  String getName();

  List<PrivilegePropertyDescriptor> getPropertyDescriptors();

  /**
   * The permission the privilege grants, or null when it is not of this type.
   */
  String buildPermission(CPrivilege privilege);
}
