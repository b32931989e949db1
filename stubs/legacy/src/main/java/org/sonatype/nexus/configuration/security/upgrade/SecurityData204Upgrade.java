/*
 * Stand-in for the older host's security upgrade: renames role ids that a later version replaced.
 */
package org.sonatype.nexus.configuration.security.upgrade;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityData204Upgrade
{
  /**
   * Deprecated role id to the id that replaces it; the host fills it from its security model.
   */
  private static final Map<String, String> replacements = new ConcurrentHashMap<>();

  public static void replaceRole(final String deprecatedRoleId, final String roleId) {
    replacements.put(deprecatedRoleId, roleId);
  }

  /**
   * Replaces, in place, each deprecated role id of the list by its replacement.
   */
  public static void updateDeprecatedRoles(final List<String> roleIds) {
    roleIds.replaceAll(roleId -> replacements.getOrDefault(roleId, roleId));
  }
}
