/*
 * Stand-in for the older host's security: reads and changes the stored security model (roles, privileges).
 */
package org.sonatype.security.realms.tools;

import java.util.List;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.security.authorization.NoSuchRoleException;
import org.sonatype.security.model.CRole;
import org.sonatype.security.realms.validator.SecurityValidationContext;

public interface ConfigurationManager
{
  List<CRole> listRoles();

  void updateRole(CRole role, SecurityValidationContext context)
      throws InvalidConfigurationException, NoSuchRoleException;

  /**
   * Removes the privilege from every role that names it.
   */
  void cleanRemovedPrivilege(String privilegeId);

  /**
   * Removes the role from every role and user that names it.
   */
  void cleanRemovedRole(String roleId);

  void save();
}
