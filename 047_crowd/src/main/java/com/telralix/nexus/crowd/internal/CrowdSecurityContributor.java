/*
 * Contributes three application privileges for the crowd domain, built into a new in-memory
 * security configuration on every call. All three use the same domain and the action "*", so they
 * differ only in id and description. Each description capitalizes the domain, giving for example
 * "Read permission for Crowd".
 */
package com.telralix.nexus.crowd.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class CrowdSecurityContributor
    extends SecurityContributorSupport
    implements SecurityContributor
{
  /**
   * Serves both as the privileges' permission domain and, capitalized, as the word used in their
   * descriptions.
   */
  public static final String CROWD_DOMAIN = "crowd";

  public static final String CROWD_ALL_PRIV_ID = "nx-crowd-all";

  public static final String CROWD_UPDATE_PRIV_ID = "nx-crowd-update";

  public static final String CROWD_READ_PRIV_ID = "nx-crowd-read";

  @Override
  public SecurityConfiguration getContribution() {
    MemorySecurityConfiguration config = new MemorySecurityConfiguration();

    config.addPrivilege(
        createApplicationPrivilege(CROWD_ALL_PRIV_ID, "All permissions for " + StringUtils.capitalize(CROWD_DOMAIN),
            CROWD_DOMAIN, "*"));

    // Despite its id, this privilege is granted the same "*" action as the all-permissions
    // privilege.
    config.addPrivilege(
        createApplicationPrivilege(CROWD_UPDATE_PRIV_ID,
            "Update permission for " + StringUtils.capitalize(CROWD_DOMAIN), CROWD_DOMAIN, "*"));

    config.addPrivilege(
        createApplicationPrivilege(CROWD_READ_PRIV_ID, "Read permission for " + StringUtils.capitalize(CROWD_DOMAIN),
            CROWD_DOMAIN, "*"));

    return config;
  }
}
