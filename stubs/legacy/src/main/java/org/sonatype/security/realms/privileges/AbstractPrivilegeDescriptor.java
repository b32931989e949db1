/*
 * Stand-in for the older host's security: base of the privilege types.
 */
package org.sonatype.security.realms.privileges;

import org.sonatype.security.model.CPrivilege;
import org.sonatype.security.model.CProperty;

public abstract class AbstractPrivilegeDescriptor
    implements PrivilegeDescriptor
{
  /**
   * The value of the privilege's property with the key, or null.
   */
  protected String getProperty(final CPrivilege privilege, final String key) {
    for (CProperty property : privilege.getProperties()) {
      if (property.getKey().equals(key)) {
        return property.getValue();
      }
    }
    return null;
  }
}
