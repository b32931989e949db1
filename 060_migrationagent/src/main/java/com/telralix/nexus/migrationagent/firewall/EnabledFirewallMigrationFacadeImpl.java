/*
 * Copies IQ firewall data into the migration output when the IQ connection is usable and audit is
 * enabled for a repository. A memoized supplier works out the unsupported reason once and keeps it
 * until clearUnsupportedReason replaces the supplier. shouldMigrate joins a null reason with the
 * per-repository audit check. Repository attributes go into the configuration map under one key.
 * Item attributes are read for each item through a transaction queue held in the context built by
 * createItemMigrationContext, so that context must be created first for the same repository and
 * then passed back unchanged.
 */
package com.telralix.nexus.migrationagent.firewall;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.telralix.nexus.clm.internal.FirewallTransactionQueue;
import com.telralix.nexus.clm.internal.FirewallTransactionQueueRegistry;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;
import com.telralix.nexus.migrationagent.repository.ChangeDetail;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.sisu.Priority;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link FirewallMigrationFacade} that will extract and store information from the FW.
 */
@Named
@Singleton
@Priority(Integer.MAX_VALUE)
public class EnabledFirewallMigrationFacadeImpl
    extends ComponentSupport
    implements FirewallMigrationFacade
{
  /**
   * Key of the asset attribute bucket that receives each item's extracted IQ attributes.
   */
  private static final String IQ_ITEM_ATTRIBUTES_KEY = "iqItemAttributes";

  /**
   * Key under which the extracted repository attributes are put into the configuration map.
   */
  private static final String IQ_REPOSITORY_ATTRIBUTES_KEY = "iqRepositoryAttributes";

  private final FirewallMigrationHelper firewallMigrationHelper;

  /**
   * Not final, so that clearUnsupportedReason can swap in a fresh memoized supplier; the reason is
   * computed on the first get and cached after that.
   */
  private Supplier<String> unsupportedReasonSupplier = newUnsupportedReasonSupplier();

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  @Inject
  public EnabledFirewallMigrationFacadeImpl(final FirewallMigrationHelper firewallMigrationHelper,
                                            final FirewallTransactionQueueRegistry transactionQueueRegistry) {
    this.firewallMigrationHelper = Preconditions.checkNotNull(firewallMigrationHelper);
    this.transactionQueueRegistry = Preconditions.checkNotNull(transactionQueueRegistry);
  }

  @Override
  public void clearUnsupportedReason() {
    // Dropping the old supplier throws away its cached result, so the next getUnsupportedReason
    // asks the helper again.
    unsupportedReasonSupplier = newUnsupportedReasonSupplier();
  }

  @Override
  public String getUnsupportedReason() {
    // A null result means the IQ connection is usable and migration of firewall data is allowed.
    return unsupportedReasonSupplier.get();
  }

  @Override
  public boolean isAuditEnabled(final Repository repository) {
    Preconditions.checkNotNull(repository);
    return firewallMigrationHelper.isAuditEnabled(repository);
  }

  @Override
  public void maybeAddRepositoryAttributes(final Map<String, Object> configuration, final Repository repository) {
    Preconditions.checkNotNull(configuration);
    Preconditions.checkNotNull(repository);

    // When firewall data is unsupported or audit is off, the configuration map is left untouched.
    if (shouldMigrate(repository)) {
      Map<String, Object> iqRepositoryAttributes =
          firewallMigrationHelper.extractRepositoryAttributes(repository);
      configuration.put(IQ_REPOSITORY_ATTRIBUTES_KEY, iqRepositoryAttributes);
    }
  }

  @Override
  public Object createItemMigrationContext(final Repository repository) {
    // Eligibility is decided once for each context, so a later change to the unsupported reason
    // does not affect a context that already exists.
    boolean migrate = shouldMigrate(repository);
    log.debug("Creating item migration context for repository {} with migrate={}",
        repository.getId(),
        migrate);
    // A null queue marks the context as non-migrating, and maybeAddItemAttributes checks exactly
    // that.
    return new ItemMigrationContext(
        migrate ? transactionQueueRegistry.getQueue(repository.getId()) : null);
  }

  @Override
  public void maybeAddItemAttributes(final ChangeDetail changeDetail,
                                     final Repository repository,
                                     final StorageFileItem storageFileItem,
                                     final Object itemMigrationContext) {
    Preconditions.checkNotNull(changeDetail);
    Preconditions.checkNotNull(repository);
    Preconditions.checkNotNull(storageFileItem);
    // The context must be one built by this class; any other object throws ClassCastException, and
    // a null context throws NullPointerException on the next line.
    ItemMigrationContext ctx = (ItemMigrationContext) itemMigrationContext;
    if (ctx.transactionQueue != null) {
      Map<String, Object> attributes = firewallMigrationHelper.extractItemAttributes(
          storageFileItem, ctx.transactionQueue
      );
      // putAll merges into the existing bucket, so keys already present with the same name are
      // overwritten.
      changeDetail.asset.attributes(IQ_ITEM_ATTRIBUTES_KEY).backing().putAll(attributes);
    }
  }

  private boolean shouldMigrate(final Repository repository) {
    // The cached reason is checked first, so the helper's audit check is only made once the
    // connection counts as supported.
    return getUnsupportedReason() == null &&
        firewallMigrationHelper.isAuditEnabled(repository);
  }

  private Supplier<String> newUnsupportedReasonSupplier() {
    // Guava's memoize caches the first result, even a null one, so the three checks below run at
    // most once per supplier.
    return Suppliers.memoize(new Supplier<String>()
    {
      @Override
      public String get() {
        final String intro = "Repositories with audit or quarantine enabled are not supported when ";

        // The checks run in order and the first failure wins; for example, a configured but
        // disabled connection yields the intro followed by "the capability 'IQ: Server Connection'
        // is not enabled."
        if (!firewallMigrationHelper.isClmConfigured()) {
          return intro + "the capability 'IQ: Server Connection' is not configured.";
        }

        if (!firewallMigrationHelper.isClmEnabled()) {
          return intro + "the capability 'IQ: Server Connection' is not enabled.";
        }

        String unsupportedReason = firewallMigrationHelper.getUnsupportedReason();
        if (unsupportedReason != null) {
          return intro + "the IQ Server is not ready. " + unsupportedReason;
        }

        // Null means supported, and shouldMigrate relies on that.
        return null;
      }
    });
  }

  /**
   * Context to store information across items processed during migration task
   */
  @VisibleForTesting
  static class ItemMigrationContext
  {
    /**
     * Null when the repository is not eligible, which means items get no IQ attributes.
     */
    @Nullable
    private final FirewallTransactionQueue transactionQueue;

    public ItemMigrationContext(@Nullable final FirewallTransactionQueue transactionQueue) {
      this.transactionQueue = transactionQueue;
    }
  }
}
