/*
 * Contributes three application privileges to the security configuration: read and update on the
 * healthcheck domain, and read on the healthchecksummary domain. Each call builds a new in-memory
 * configuration that holds only these privileges. The IDs and domains are public constants because
 * the REST resources build their permission strings from them. The summary resource requires
 * "nexus:" + HEALTHCHECKSUMMARY_DOMAIN + ":read", so renaming a domain here changes what that
 * endpoint checks.
 */
package com.telralix.nexus.plugins.healthcheck.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class HealthCheckSecurityContributor
    extends SecurityContributorSupport
    implements SecurityContributor
{

  public static final String HEALTHCHECK_DOMAIN = "healthcheck";
  public static final String HEALTHCHECKSUMMARY_DOMAIN = "healthchecksummary";

  public static final String HEALTHCHECK_READ_PRIV_ID = "nx-healthcheck-read";

  public static final String HEALTHCHECK_UPDATE_PRIV_ID = "nx-healthcheck-update";

  public static final String HEALTHCHECK_SUMMARY_READ_PRIV_ID = "nx-healthcheck-summary-read";
  public static final String HEALTHCHECK_SUMMARY_READ_PRIV_DESCRIPTION = "Read permission for Healthcheck Summary";

  @Override
  public SecurityConfiguration getContribution() {
    MemorySecurityConfiguration security = new MemorySecurityConfiguration();
    // The description is derived from the domain, so it reads "Read permission for Healthcheck".
    security.addPrivilege(
        createApplicationPrivilege(
            HEALTHCHECK_READ_PRIV_ID, "Read permission for " + StringUtils.capitalize(HEALTHCHECK_DOMAIN),
            HEALTHCHECK_DOMAIN, "read"
        )
    );
    security.addPrivilege(
        createApplicationPrivilege(
            HEALTHCHECK_UPDATE_PRIV_ID, "Update permission for " + StringUtils.capitalize(HEALTHCHECK_DOMAIN),
            HEALTHCHECK_DOMAIN, "update"
        )
    );
    // This privilege uses a fixed description, because capitalizing its domain would give
    // "Healthchecksummary".
    security.addPrivilege(
            createApplicationPrivilege(
            HEALTHCHECK_SUMMARY_READ_PRIV_ID, HEALTHCHECK_SUMMARY_READ_PRIV_DESCRIPTION,
            HEALTHCHECKSUMMARY_DOMAIN, "read"
        )
    );
    return security;
  }
}
