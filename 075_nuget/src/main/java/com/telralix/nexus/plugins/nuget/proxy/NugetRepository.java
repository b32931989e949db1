/*
 * Implements a NuGet repository that proxies a remote feed and keeps a local package gallery in
 * step with its storage. Store and delete events add or remove package metadata in the gallery.
 * Registry add and remove events schedule or cancel a daily feed download task for proxies, and
 * removal also drops the gallery data. doRetrieveRemoteItem maps a package request to a download
 * location, trying the local gallery, then the remote OData entry, then a service-path convention,
 * and caches and validates the fetched package under the request's path.
 */
package com.telralix.nexus.plugins.nuget.proxy;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.Closeables;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.NugetUtils;
import com.telralix.nexus.plugins.nuget.odata.FeedSplicer;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;
import com.telralix.nexus.plugins.nuget.tasks.DownloadNugetFeedTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.joda.time.DateTime;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryExternalConfigurationHolderFactory;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.RemoteAccessException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStore;
import org.sonatype.nexus.proxy.events.RepositoryItemValidationEvent;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.AbstractProxyRepository;
import org.sonatype.nexus.proxy.repository.DefaultRepositoryKind;
import org.sonatype.nexus.proxy.repository.MutableProxyRepositoryKind;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.DailySchedule;

@Component(
    role = Repository.class,
    hint = NugetRepository.ROLE_HINT,
    description = "NuGet",
    instantiationStrategy = "per-lookup"
)
public final class NugetRepository
    extends AbstractProxyRepository
    implements NugetProxyRepository, NugetHostedRepository, Repository
{
  public static final String ROLE_HINT = "nuget-proxy";

  public static final String FEED_TASK_SUFFIX = " (NuGet Feed)";

  private static final Pattern CONTENT_PATTERN = Pattern.compile("(.+)/content/(?:repositories|groups|shadows)/(.+)");

  private static final String NUGET_SERVICE_PATH = "/service/local/nuget/";

  @Requirement(hint = "nuget")
  private ContentClass contentClass;

  @Requirement
  private NugetRepositoryConfigurator configurator;

  /**
   * Declares both the hosted and proxy NuGet kinds for this repository.
   */
  private final RepositoryKind repositoryKind = new MutableProxyRepositoryKind(this,
      null,
      new DefaultRepositoryKind(NugetHostedRepository.class, null),
      new DefaultRepositoryKind(NugetProxyRepository.class, null));

  @Requirement(role = ProductLicenseManager.class)
  private ProductLicenseManager licenseManager;

  @Requirement(role = Feature.class, hint = "NuGet")
  private Feature feature;

  @Requirement
  private NexusScheduler scheduler;

  @Requirement
  private NugetGallery gallery;

  @Requirement
  private ApplicationStatusSource applicationStatusSource;

  public ContentClass getRepositoryContentClass() {
    return contentClass;
  }

  @Override
  protected Configurator getConfigurator() {
    return configurator;
  }

  @Override
  public RepositoryKind getRepositoryKind() {
    return repositoryKind;
  }

  @Override
  protected CRepositoryExternalConfigurationHolderFactory<?> getExternalConfigurationHolderFactory() {
    return new CRepositoryExternalConfigurationHolderFactory<NugetRepositoryConfiguration>() {
      public NugetRepositoryConfiguration createExternalConfigurationHolder(final CRepository config) {
        // Wraps the repository's raw XML external configuration.
        return new NugetRepositoryConfiguration((Xpp3Dom) config.getExternalConfiguration());
      }
    };
  }

  @AllowConcurrentEvents
  @Subscribe
  public void onEvent(final RepositoryItemEventStore event) {
    if (event.getRepository() == this) {
      StorageItem item = event.getItem();
      if (NugetUtils.isNupkg(item)) {
        try {
          licenseManager.verifyLicenseAndFeature(feature);
          // NuspecSplicer reads the package metadata from the stored file, and the gallery files
          // it under this repository's id.
          gallery.put(getId(), NuspecSplicer.consumeItem((StorageFileItem) item));
        }
        catch (LicensingException e) {
          // states that feature isn't available
          getLogger().warn(e.getMessage());
        }
        catch (Exception e) {
          getLogger().warn("Unable to build NuGet metadata for: " + item, e);
        }
      }
    }
  }

  @AllowConcurrentEvents
  @Subscribe
  public void onEvent(final RepositoryItemEventDelete event) {
    if (event.getRepository() == this) {
      StorageItem item = event.getItem();
      if (NugetUtils.isNupkg(item)) {
        // The gallery entry is found by the same nexus: key that toSQL builds for the item's uid.
        gallery.delete(getId(), ODataUtils.toSQL(item.getRepositoryItemUid()));
      }
    }
  }

  @AllowConcurrentEvents
  @Subscribe
  public void onEvent(final RepositoryRegistryEventAdd event) {
    // Scheduling only happens once Nexus has started and the repository has the proxy facet.
    if (event.getRepository() == this
        && getRepositoryKind().isFacetAvailable(ProxyRepository.class)
        && applicationStatusSource.getSystemStatus().isNexusStarted())
    {
      scheduleFeedTask();
    }
  }

  @AllowConcurrentEvents
  @Subscribe
  public void onEvent(final RepositoryRegistryEventRemove event) {
    if (event.getRepository() == this) {
      if (getRepositoryKind().isFacetAvailable(ProxyRepository.class)
          && applicationStatusSource.getSystemStatus().isNexusStarted())
      {
        unscheduleFeedTask();
      }
      // Gallery data for the repository is dropped whether or not it is a proxy.
      gallery.drop(getId());
    }
  }

  public String getGalleryUrl() {
    String url = getRemoteUrl();
    Matcher m = CONTENT_PATTERN.matcher(url);
    if (m.matches()) {
      url = m.group(1) + NUGET_SERVICE_PATH + m.group(2);
    }
    return url;
  }

  @Override
  protected AbstractStorageItem doRetrieveRemoteItem(final ResourceStoreRequest request) throws ItemNotFoundException,
      RemoteAccessException, StorageException
  {
    try {
      // The request path must name a package id and version; an IllegalArgumentException anywhere
      // in this block ends in the final ItemNotFoundException.
      NugetStoreRequest nupkg = new NugetStoreRequest(request.getRequestPath(), false, false);
      String id = nupkg.getId();
      String version = nupkg.getVersion();
      String baseUrl = getGalleryUrl();

      // try to use local OData cache to locate artifact
      String location = gallery.locate(ImmutableList.of(getId()), id, version);

      // next try to resolve artifact from remote OData
      AbstractStorageItem item;
      if (null == location) {

        InputStream is = null;
        try {
          // Fetches the remote OData entry for this package and reads its LOCATION; any failure
          // leaves location null for the fallback below.
          String query = "Packages(Id='" + id + "',Version='" + version + "')";
          ResourceStoreRequest link = new ResourceStoreRequest(query);
          item = getRemoteStorage().retrieveItem(this, link, baseUrl);
          is = ((StorageFileItem) item).getInputStream();
          location = new FeedSplicer(null).consumeEntry(is).get("LOCATION");
        }
        catch (Exception ignore) {
          // fall-back to relative Nuget local storage download URL
        }
        finally {
          Closeables.closeQuietly(is);
        }

        if (null == location) {
          // calculate download location automatically for Nuget local storage
          if (!baseUrl.contains(NUGET_SERVICE_PATH)) {
            throw new ItemNotFoundException(request);
          }
          location = id + '/' + version;
        }
      }

      // retrieve artifact
      if (!location.startsWith("http:") && !location.startsWith("https:")) {
        // try download relative to current baseUrl
        ResourceStoreRequest link = new ResourceStoreRequest(location);
        item = getRemoteStorage().retrieveItem(this, link, baseUrl);
      }
      else {
        // absolute location: split off the last path segment as the request path
        int slashIndex = StringUtils.stripEnd(location, "/").lastIndexOf('/');
        ResourceStoreRequest link = new ResourceStoreRequest(location.substring(slashIndex));
        item = getRemoteStorage().retrieveItem(this, link, location.substring(0, slashIndex));
      }

      // cache the item
      nupkg.getRequestContext().putAll(item.getItemContext());
      item.setRepositoryItemUid(createUid(nupkg.getRequestPath()));
      item.setResourceStoreRequest(nupkg);
      item = doCacheItem(item);

      // validate the cached items
      List<RepositoryItemValidationEvent> events = new ArrayList<RepositoryItemValidationEvent>();
      // Validation events are collected and posted after caching; an invalid item is deleted from
      // local storage and the request ends as not found.
      boolean isValid = doValidateRemoteItemContent(request, baseUrl, item, events);
      for (RepositoryItemValidationEvent event : events) {
        eventBus().post(event);
      }
      if (isValid) {
        return item;
      }

      // cleanup invalid item
      try {
        getLocalStorage().deleteItem(this, request);
      }
      catch (ItemNotFoundException e) {
        // ignored
      }
      catch (UnsupportedStorageOperationException e) {
        getLogger().warn("Unexpected Exception", e);
      }
    }
    catch (IllegalArgumentException e) {
      // fall-back 404
    }
    throw new ItemNotFoundException(request, this);
  }

  /**
   * Scheduler tasks are grouped by simple class name; returns the first feed task bound to this
   * repository id, or null.
   */
  private ScheduledTask<?> findScheduledFeedTask() {
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<ScheduledTask<?>> tasks = (List) scheduler.getAllTasks().get(DownloadNugetFeedTask.class.getSimpleName());
    if (null != tasks) {
      String id = getId();
      for (ScheduledTask<?> task : tasks) {
        Callable<?> callable = task.getTask();
        if (callable instanceof DownloadNugetFeedTask
            && StringUtils.equals(id, ((DownloadNugetFeedTask) callable).getRepositoryId())) {
          return task;
        }
      }
    }
    return null;
  }

  private void scheduleFeedTask() {
    String id = getId();
    try {
      // Skips creation when a task for this repository already exists, so repeated add events
      // don't make duplicates.
      if (null == findScheduledFeedTask()) {
        Date startOfDay = new DateTime().withTimeAtStartOfDay().toDate();
        DownloadNugetFeedTask task = scheduler.createTaskInstance(DownloadNugetFeedTask.class);
        task.setRepositoryId(id);
        // Runs daily from the start of today and also once right away; any scheduling failure is
        // logged, not thrown.
        scheduler.schedule(id + FEED_TASK_SUFFIX, task, new DailySchedule(startOfDay, null)).runNow();
      }
    }
    catch (Exception e) {
      getLogger().warn("Unable to schedule NuGet feed task for: " + id, e);
    }
  }

  private void unscheduleFeedTask() {
    // Failures finding or cancelling the task are logged, not thrown.
    try {
      ScheduledTask<?> feedTask = findScheduledFeedTask();
      if (null != feedTask) {
        feedTask.cancel(true);
      }
    }
    catch (Exception e) {
      getLogger().warn("Unable to unschedule NuGet feed task for: " + getId(), e);
    }
  }
}
