/*
 * No-op firewall migration facade, registered at the lowest Sisu priority so that it ranks below
 * any other FirewallMigrationFacade binding. Every method either does nothing or returns a fixed
 * value, so no firewall attributes are ever added to the migration output.
 */
package com.telralix.nexus.migrationagent.firewall;

import com.telralix.nexus.migrationagent.repository.ChangeDetail;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.sisu.Priority;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link FirewallMigrationFacade} that performs a no-op when FW isn't enabled.
 */
@Named
@Singleton
@Priority(Integer.MIN_VALUE)
public class DisabledFirewallMigrationFacadeImpl
        extends ComponentSupport
        implements FirewallMigrationFacade
{
  @Override
  public void clearUnsupportedReason() {
    // do nothing
  }

  @Override
  public String getUnsupportedReason() {
    // The reason is never null, so callers always see firewall-backed repositories as unsupported.
    return "Repositories with audit or quarantine enabled are not supported by your license.";
  }

  @Override
  public boolean isAuditEnabled(final Repository repository) {
    // Audit is never reported as enabled, whatever the repository.
    return false;
  }

  @Override
  public void maybeAddRepositoryAttributes(final Map<String,Object> configuration, final Repository repository) {
    // do nothing
  }

  @Override
  public Object createItemMigrationContext(final Repository repository) {
    // Placeholder context that maybeAddItemAttributes in this class never reads.
    return "";
  }

  @Override
  public void maybeAddItemAttributes(final ChangeDetail changeDetail,
                                     final Repository repository,
                                     final StorageFileItem item,
                                     final Object itemMigrationContext)
  {
    // do nothing
  }
}
