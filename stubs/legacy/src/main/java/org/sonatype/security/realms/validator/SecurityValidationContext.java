/*
 * Stand-in for the older host's security: what a validation of the security model has seen:
 * the role and privilege ids, and which roles each role contains.
 */
package org.sonatype.security.realms.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.sonatype.configuration.validation.ValidationContext;

public class SecurityValidationContext
    implements ValidationContext
{
  private final List<String> existingRoleIds = new ArrayList<>();

  private final List<String> existingPrivilegeIds = new ArrayList<>();

  private final Map<String, List<String>> roleContainmentMap = new HashMap<>();

  /**
   * Starts the list of known role ids (it is filled by the caller or by the validator).
   */
  public void addExistingRoleIds() {
    existingRoleIds.clear();
  }

  public void addExistingPrivilegeIds() {
    existingPrivilegeIds.clear();
  }

  public List<String> getExistingRoleIds() {
    return existingRoleIds;
  }

  public List<String> getExistingPrivilegeIds() {
    return existingPrivilegeIds;
  }

  public Map<String, List<String>> getRoleContainmentMap() {
    return roleContainmentMap;
  }
}
