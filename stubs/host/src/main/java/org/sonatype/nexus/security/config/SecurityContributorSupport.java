/*
 * Stand-in for the host's security API: makes the application privileges (permission nexus:<domain>:<actions>)
 * a contributor adds.
 */
package org.sonatype.nexus.security.config;

import java.util.List;

/**
 * Builds application-type privileges named by their id, with domain and actions as properties;
 * each create, update or delete privilege also grants read.
 */
public abstract class SecurityContributorSupport
    implements SecurityContributor
{
  /**
   * The privileges <prefix>-all, -create, -read, -update and -delete of the domain.
   */
  protected List<CPrivilege> createCrudAndAllApplicationPrivileges(final String idPrefix, final String domain) {
    return List.of(
        createApplicationPrivilege(idPrefix + "-all", "All permissions for " + domain, domain, "*"),
        createApplicationPrivilege(idPrefix + "-create", "Create permission for " + domain, domain, "create,read"),
        createApplicationPrivilege(idPrefix + "-read", "Read permission for " + domain, domain, "read"),
        createApplicationPrivilege(idPrefix + "-update", "Update permission for " + domain, domain, "update,read"),
        createApplicationPrivilege(idPrefix + "-delete", "Delete permission for " + domain, domain, "delete,read"));
  }

  protected CPrivilege createApplicationPrivilege(
      final String id,
      final String description,
      final String domain,
      final String actions)
  {
    CPrivilege privilege = new CPrivilege();
    privilege.setId(id);
    privilege.setName(id);
    privilege.setDescription(description);
    privilege.setType("application");
    privilege.getProperties().put("domain", domain);
    privilege.getProperties().put("actions", actions);
    return privilege;
  }
}
