/*
 * Builds an in-memory security configuration that holds four application privileges in the
 * "licensing" domain: all, create, read and uninstall. Each privilege pairs an id with a
 * description, the domain and a comma-separated action list. Each call to getContribution builds
 * and returns a fresh configuration.
 */
package com.telralix.nexus.licensing.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;
import org.springframework.stereotype.Component;

/**
 * Security permission contributions for licensing (permission creation, read, uninstall, and all).
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class LicensingSecurityContributor
    extends SecurityContributorSupport
    implements SecurityContributor
{
  /**
   * Used both as the permission domain and, capitalized to "Licensing", inside the generated
   * descriptions, e.g. "Read permission for Licensing".
   */
  public static final String LICENSING_DOMAIN = "licensing";
  public static final String LICENSING_ALL_PRIV_ID = "nx-licensing-all";
  public static final String LICENSING_CREATE_PRIV_ID = "nx-licensing-create";
  public static final String LICENSING_READ_PRIV_ID = "nx-licensing-read";
  public static final String LICENSING_UNINSTALL_PRIV_ID = "nx-licensing-uninstall";
  /**
   * Only the uninstall privilege takes a fixed description; the other three descriptions are built
   * at call time from the domain name.
   */
  public static final String LICENSING_UNINSTALL_PRIV_DESCRIPTION = "Uninstall permission for Licensing";


  @Override
  public SecurityConfiguration getContribution() {
    MemorySecurityConfiguration config = new MemorySecurityConfiguration();

    // The "*" action grants every action in the licensing domain.
    config.addPrivilege(createApplicationPrivilege(LICENSING_ALL_PRIV_ID,
        "All permissions for " + StringUtils.capitalize(LICENSING_DOMAIN), LICENSING_DOMAIN, "*"));
    // Create also includes read, so a holder of this privilege can view licenses as well as
    // install them.
    config.addPrivilege(createApplicationPrivilege(LICENSING_CREATE_PRIV_ID,
        "Create permission for " + StringUtils.capitalize(LICENSING_DOMAIN), LICENSING_DOMAIN, "create,read"));
    config.addPrivilege(createApplicationPrivilege(LICENSING_READ_PRIV_ID,
        "Read permission for " + StringUtils.capitalize(LICENSING_DOMAIN), LICENSING_DOMAIN, "read"));
    // Uninstall is mapped to the "delete" action, not to an action named uninstall.
    config.addPrivilege(createApplicationPrivilege(LICENSING_UNINSTALL_PRIV_ID, LICENSING_UNINSTALL_PRIV_DESCRIPTION,
        LICENSING_DOMAIN, "delete"));

    return config;
  }
}
