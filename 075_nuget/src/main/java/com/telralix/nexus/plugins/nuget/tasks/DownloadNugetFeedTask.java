package com.telralix.nexus.plugins.nuget.tasks;

import com.google.common.io.Closeables;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.odata.FeedSplicer;
import com.telralix.nexus.plugins.nuget.odata.ODataConsumer;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;
import com.telralix.nexus.plugins.nuget.proxy.NugetProxyRepository;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.storage.remote.RemoteRepositoryStorage;
import org.sonatype.nexus.scheduling.AbstractNexusRepositoriesTask;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.scheduling.SchedulerTask;

/**
 * Scheduled task for downloading NuGet feeds; leaches public package feed.
 */
@Component(role = SchedulerTask.class, hint = "DownloadNugetFeedTask", instantiationStrategy = "per-lookup")
public final class DownloadNugetFeedTask
    extends AbstractNexusRepositoriesTask<Object>
{

  @Requirement
  private NugetGallery gallery;

  @Requirement
  private NexusScheduler scheduler;

  @Requirement(role = ProductLicenseManager.class)
  private ProductLicenseManager licenseManager;

  @Requirement(role = Feature.class, hint = "NuGet")
  private Feature feature;

  private boolean allVersions;

  private boolean clearCache;

  private boolean hasOldVersions;

  private boolean getOldVersions;

  @Override
  protected String getRepositoryFieldId() {
    return DownloadNugetFeedTaskDescriptor.REPOSITORY_FIELD_ID;
  }

  @Override
  protected Object doRun() throws Exception {
    allVersions = Boolean.parseBoolean(getParameter(DownloadNugetFeedTaskDescriptor.ALL_VERSIONS_FIELD_ID));
    clearCache = Boolean.parseBoolean(getParameter(DownloadNugetFeedTaskDescriptor.CLEAR_CACHE_FIELD_ID));
    try {
      licenseManager.verifyLicenseAndFeature(feature);
      // Old versions are fetched only when allVersions is on and the previous run did not finish
      // with it on. A newly enabled allVersions therefore skips the incremental filter once, so
      // older versions still reach the cache.
      getOldVersions = allVersions && !hasOldVersions;
      // Cleared before fetching, so a run that throws leaves it false and the next run retries the
      // full fetch.
      hasOldVersions = false;
      String repoId = getRepositoryId();
      if (null != repoId) { // single proxy
        cachePackageFeed(getRepositoryRegistry().getRepositoryWithFacet(
            repoId, NugetProxyRepository.class));
      }
      else { // all proxies
        cachePackageFeed(getRepositoryRegistry().getRepositoriesWithFacet(NugetProxyRepository.class));
      }
      // Reached only after every proxy finished without an exception.
      hasOldVersions = allVersions;
    }
    catch (LicensingException e) {
      // warn on licensing failures
      getLogger().warn(e.getMessage());
    }
    // Runs even after a licensing failure, so a requested clear is dropped if that run was
    // unlicensed.
    if (clearCache) {
      // clearing is a one-time operation; ensure that is the case by toggling the setting back to false
      addParameter(DownloadNugetFeedTaskDescriptor.CLEAR_CACHE_FIELD_ID, "false");
      scheduler.updateSchedule(scheduler.getTaskById(getId()));
    }
    return null;
  }

  @Override
  protected String getAction() {
    return "Downloading NuGet feed";
  }

  @Override
  protected String getMessage() {
    if (getRepositoryId() != null) {
      return "Downloading NuGet feed for repository " + getRepositoryName();
    }
    else {
      return "Downloading NuGet feeds for all remote NuGet repositories";
    }
  }

  /** Caches the OData package feed of the given proxies. */
  private void cachePackageFeed(final List<NugetProxyRepository> proxies)
      throws Exception
  {
    // Proxies are handled in order, and an exception aborts the remaining ones.
    for (NugetProxyRepository p : proxies) {
      cachePackageFeed(p);
    }
  }

  /**
   * Ingest the OData package feed for the given NuGet Gallery proxy into the Nexus storage. Performs incremental
   * cache based on the timestamp of the most recently received feed item.
   */
  private void cachePackageFeed(final NugetProxyRepository proxy)
      throws Exception
  {
    // start with standard query to latest packages
    final StringBuilder filter = new StringBuilder();

    if (!allVersions) {
      filter.append("&$filter=IsLatestVersion");
    }

    final String proxyId = proxy.getId();

    // Dropping the stored entries makes this a complete fetch and overrides the incremental
    // filter.
    if (clearCache) {
      // clear cache and do complete run
      gallery.drop(proxyId);
    }
    else if (!getOldVersions) {
      // optimize the query based on the latest received update (unless we are re-trieving old versions)
      long latestUpdate = gallery.latestUpdate(proxyId);
      // Zero means nothing is cached for this proxy yet, so no date bound is added.
      if (latestUpdate != 0) {
        // Joins onto IsLatestVersion when present. Without allVersions this gives
        // "&$filter=IsLatestVersion%20and%20LastUpdated%20ge%20datetime'...'", and with
        // allVersions the date test alone.
        filter.append(filter.length() == 0 ? "&$filter=" : "%20and%20");
        filter.append("LastUpdated%20ge%20datetime'");
        filter.append(ODataUtils.datetime(latestUpdate));
        filter.append('\'');
      }
    }

    // "ge" includes the boundary timestamp, so entries updated at exactly the latest stored time
    // are fetched and put again.
    final String query = "Packages?$orderby=LastUpdated" + filter;

    // GET the feed a page at a time (try to avoid having the entire feed in the memory)
    final ResourceStoreRequest rsr = new ResourceStoreRequest(query);
    final FeedSplicer splicer = new FeedSplicer(new ODataConsumer()
    {
      public void consume(final Map<String, String> data) {
        // NOTE the proxy id should be enough, we should not need to also know which repo this is for
        gallery.put(proxyId, data);
      }
    });
    final Set<String> visited = new LinkedHashSet<String>();

    final RemoteRepositoryStorage storage = proxy.getRemoteStorage();
    final String baseUrl = proxy.getGalleryUrl(); // prefix used by OData to identify root of the feed
    do {
      // Checked once per page, so a cancel takes effect between pages.
      checkInterruption();
      final InputStream is = ((StorageFileItem) storage.retrieveItem(proxy, rsr, baseUrl)).getInputStream();
      try {
        // The next link is absolute, but retrieval is relative to baseUrl, so the prefix is
        // stripped to get a request path.
        final String next = StringUtils.replaceOnce(splicer.consumePage(is), baseUrl, "");
        // A next link seen before would loop forever, so the walk stops there and logs the pages
        // visited.
        if (visited.add(next)) {
          rsr.setRequestPath(next);
        }
        else {
          getLogger().warn("Page cycle detected: " + visited + " -> " + next);
          rsr.setRequestPath(null);
        }
      }
      finally {
        // Closed for every page, even when consuming it fails.
        Closeables.closeQuietly(is);
      }
    }
    while (null != rsr.getRequestPath());
  }
}
