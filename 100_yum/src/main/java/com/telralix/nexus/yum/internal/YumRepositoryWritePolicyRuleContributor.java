/*
 * Supplies a walker filter for the staging write-policy rule that makes the walk skip yum
 * metadata. A repository known to the yum registry gets one shared filter that rejects any item or
 * collection whose path starts with /repodata. Any other repository gets null, meaning no filter
 * is added.
 */
package com.telralix.nexus.yum.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.internal.rules.RepositoryWritePolicyRuleContributor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;
import org.sonatype.nexus.yum.YumRegistry;

/**
 * Yum specific {@link RepositoryWritePolicyRuleContributor}.
 */
@Singleton
@Named
public class YumRepositoryWritePolicyRuleContributor
  implements RepositoryWritePolicyRuleContributor
{

  private final YumRegistry yumRegistry;

  private final YumWalkerFilter yumWalkerFilter;

  @Inject
  public YumRepositoryWritePolicyRuleContributor(final YumRegistry yumRegistry) {
    this.yumRegistry = Preconditions.checkNotNull(yumRegistry);
    // The filter keeps no state, so one instance serves every yum repository.
    this.yumWalkerFilter = new YumWalkerFilter();
  }

  @Override
  public WalkerFilter filter(final Repository stagingRepository) {
    return yumRegistry.isRegistered(stagingRepository.getId()) ? yumWalkerFilter : null;
  }

  private static final class YumWalkerFilter
      implements WalkerFilter
  {

    @Override
    public boolean shouldProcess(final WalkerContext ctx, final StorageItem item) {
      return !isYumMetadata(item);
    }

    @Override
    public boolean shouldProcessRecursively(final WalkerContext ctx, final StorageCollectionItem coll) {
      // Refusing to descend into the metadata collection also keeps all of its children out of the
      // walk.
      return !isYumMetadata(coll);
    }

    /**
     * This is a plain prefix match, so /repodata, /repodata/repomd.xml and /repodata-old all
     * count, but /x/repodata does not.
     */
    private boolean isYumMetadata(final StorageItem item) {
      return item.getPath().startsWith("/repodata");
    }
  }
}
