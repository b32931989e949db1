package com.telralix.nexus.migration.firewall;

import java.io.IOException;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The migration's access to firewall (policy server audit) migration.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class FirewallMigrationFacade
    extends ComponentSupport
{
  private final FirewallMigrationHelper firewallMigrationHelper;

  @Inject
  public FirewallMigrationFacade(final FirewallMigrationHelper firewallMigrationHelper) {
    this.firewallMigrationHelper = checkNotNull(firewallMigrationHelper);
  }

  /**
   * Checks that the policy server of the migrated configuration answers.
   */
  public void verifyConnection() throws IOException {
    firewallMigrationHelper.verifyConnection();
  }

  public boolean isAuditEnabled(final Repository repository) {
    return firewallMigrationHelper.isAuditEnabled(repository);
  }

  /**
   * Turns the firewall capability of a migrated repository on when the repository was audited on the old server.
   */
  public void maybeActivateFirewallCapability(final Repository repository) {
    if (isAuditEnabled(repository)) {
      log.info("Activating firewall for repository {}", repository.getName());
      firewallMigrationHelper.activateFirewallCapability(repository);
    }
  }
}
