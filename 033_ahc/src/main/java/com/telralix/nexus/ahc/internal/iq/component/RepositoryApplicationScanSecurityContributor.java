/*
 * Registers the application privileges that guard repository application scans with the security
 * configuration. For each entry in a fixed action list, it formats an id and a description from
 * templates. It then adds one privilege in the repositoryapplicationscan domain to a new in-memory
 * configuration. That configuration is returned as this contributor's share.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;

import static java.lang.String.format;

@Named
@Singleton
public class RepositoryApplicationScanSecurityContributor
    extends SecurityContributorSupport
    implements SecurityContributor
{
  private static final String REPOSITORY_APPLICATION_SCAN_DOMAIN = "repositoryapplicationscan";

  private static final String REPOSITORY_APPLICATION_SCAN_ACTION_ID = "nx-repository-application-scan-%s";

  private static final String REPOSITORY_APPLICATION_SCAN_ACTION_DESCRIPTION = "%s permission for repository application scans";

  /**
   * Order here sets the order in which privileges are added; each action yields exactly one
   * privilege.
   */
  private static final String[] ACTIONS = new String[] { "read", "update", "delete", "execute" };

  @Override
  public SecurityConfiguration getContribution() {
    // A new configuration is built on every call, so repeated calls do not accumulate privileges.
    MemorySecurityConfiguration config = new MemorySecurityConfiguration();

    // For "read" this yields id nx-repository-application-scan-read and description "read
    // permission for repository application scans".
    for (String action : ACTIONS) {
      config.addPrivilege(
          createApplicationPrivilege(
              format(REPOSITORY_APPLICATION_SCAN_ACTION_ID, action),
              format(REPOSITORY_APPLICATION_SCAN_ACTION_DESCRIPTION, action),
              REPOSITORY_APPLICATION_SCAN_DOMAIN,
              action));
    }
    return config;
  }
}
