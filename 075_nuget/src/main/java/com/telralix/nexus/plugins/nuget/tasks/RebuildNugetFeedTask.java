/*
 * Rebuilds the gallery's package feed for one hosted NuGet repository chosen by id, or for every
 * repository with the hosted facet, from the nupkg files in its storage. Each run first verifies
 * the licensed NuGet feature. Then, per repository, it drops the repository's gallery entries and
 * walks storage from the root. The walk skips dot-named folders, and each nupkg item is parsed
 * into metadata and put into the gallery under the repository id. A licensing failure only logs a
 * warning, so the task ends normally without rebuilding anything.
 */
package com.telralix.nexus.plugins.nuget.tasks;

import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.NugetUtils;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;
import com.telralix.nexus.plugins.nuget.proxy.NugetHostedRepository;

import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;
import org.sonatype.nexus.scheduling.AbstractNexusRepositoriesTask;
import org.sonatype.scheduling.SchedulerTask;

/**
 * Scheduled task for rebuilding the NuGet Gallery; scans all published nupkg's due correct internal errors, etc.
 */
@Component(role = SchedulerTask.class, hint = "RebuildNugetFeedTask", instantiationStrategy = "per-lookup")
public final class RebuildNugetFeedTask
    extends AbstractNexusRepositoriesTask<Object>
{

  @Requirement
  private Walker walker;

  @Requirement
  private NugetGallery gallery;

  @Requirement(role = ProductLicenseManager.class)
  private ProductLicenseManager licenseManager;

  @Requirement(role = Feature.class, hint = "NuGet")
  private Feature feature;

  @Override
  protected String getRepositoryFieldId() {
    return RebuildNugetFeedTaskDescriptor.REPOSITORY_FIELD_ID;
  }

  @Override
  protected Object doRun() throws Exception {
    try {
      // The check runs before any repository is touched, so a LicensingException skips every drop
      // and walk.
      licenseManager.verifyLicenseAndFeature(feature);
      String repoId = getRepositoryId();
      // A null id means no single repository was chosen, so the task covers all hosted
      // repositories.
      if (null != repoId) { // single repository
        rebuildPackageFeed(getRepositoryRegistry().getRepositoryWithFacet(
            repoId, NugetHostedRepository.class));
      }
      else { // all hosted repositories
        rebuildPackageFeed(getRepositoryRegistry().getRepositoriesWithFacet(NugetHostedRepository.class));
      }
    }
    catch (LicensingException e) {
      getLogger().warn(e.getMessage());
    }
    return null;
  }

  @Override
  protected String getAction() {
    return "Rebuilding NuGet feed";
  }

  @Override
  protected String getMessage() {
    if (getRepositoryId() != null) {
      return "Rebuilding NuGet feed for repository " + getRepositoryName();
    }
    else {
      return "Rebuilding NuGet feeds for all hosted NuGet repositories";
    }
  }

  /**
   * Repositories are rebuilt one after another, so an exception from one stops the ones after it.
   */
  private void rebuildPackageFeed(final List<NugetHostedRepository> hosts)
      throws Exception
  {
    for (NugetHostedRepository h : hosts) {
      rebuildPackageFeed(h);
    }
  }

  private void rebuildPackageFeed(final NugetHostedRepository host)
      throws Exception
  {
    final String hostId = host.getId();

    // The walker calls this only for items the filter accepts, and each parsed map is stored under
    // hostId.
    final AbstractFileWalkerProcessor processor = new AbstractFileWalkerProcessor() {
      @Override
      protected void processFileItem(final WalkerContext context, final StorageFileItem item)
          throws Exception
      {
        // NOTE the host id should be enough, we should not need to also know which repo this is for
        gallery.put(hostId, NuspecSplicer.consumeItem(item));
      }
    };

    final ResourceStoreRequest request = new ResourceStoreRequest("/");
    // The request path "/" makes the walk start at the repository root.
    final DefaultWalkerContext ctx = new DefaultWalkerContext(host, request, new NugetWalkerFilter());
    ctx.getProcessors().add(processor);

    // The drop comes before the walk so that packages no longer in storage leave the feed. If the
    // walk fails partway, the feed holds only the packages put before the failure.
    gallery.drop(hostId); // clear the feed first before we rebuild it
    walker.walk(ctx);
  }

  /** Selects only NuGet package files for further processing / traversal. */
  static final class NugetWalkerFilter
      implements WalkerFilter
  {
    public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem coll) {
      // A name such as ".tmp" excludes that folder and its whole subtree from the walk.
      return !coll.getName().startsWith("."); // avoid dot-segments (ie. .git / .svn / .tmp)
    }

    public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
      return NugetUtils.isNupkg(item);
    }
  }
}
