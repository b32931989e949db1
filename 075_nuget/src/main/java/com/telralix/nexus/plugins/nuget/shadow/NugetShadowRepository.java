/*
 * Shadows a master repository as a NuGet repository and keeps gallery metadata in step with it.
 * When the master holds a .nupkg, createLink verifies the licence, reads the nuspec data, records
 * it in the gallery under this repository's id, and stores a link keyed by package id and version.
 * deleteLink finds those coordinates from the item's location, removes the link, then deletes the
 * gallery row. This repository's gallery metadata is dropped when the repository leaves the
 * registry and before each resynchronization with the master.
 */
package com.telralix.nexus.plugins.nuget.shadow;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.NugetUtils;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;

import java.util.Map;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryExternalConfigurationHolderFactory;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.item.DefaultStorageLinkItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.AbstractShadowRepository;
import org.sonatype.nexus.proxy.repository.DefaultRepositoryKind;
import org.sonatype.nexus.proxy.repository.IncompatibleMasterRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;
import org.sonatype.nexus.proxy.repository.ShadowRepository;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;

/**
 * Shadow repository of Nuget format.
 */
@Component(role = ShadowRepository.class, hint = NugetShadowRepository.ROLE_HINT, instantiationStrategy = "per-lookup", description = "NuGet")
public final class NugetShadowRepository
    extends AbstractShadowRepository
    implements ShadowRepository
{
  /**
   * The role hint of this Repository implementation.
   */
  public static final String ROLE_HINT = "nuget-shadow";

  /**
   * The content class (nuget).
   */
  @Requirement(hint = "nuget")
  private ContentClass contentClass;

  /**
   * The configurator.
   */
  @Requirement
  private NugetShadowRepositoryConfigurator configurator;

  /**
   * The repository kind.
   */
  private final RepositoryKind repositoryKind = new DefaultRepositoryKind(ShadowRepository.class, null);

  /**
   * Master repository contentClass.
   */
  private ContentClass masterContentClass;

  @Requirement(role = ProductLicenseManager.class)
  private ProductLicenseManager licenseManager;

  @Requirement(role = Feature.class, hint = "NuGet")
  private Feature feature;

  @Requirement
  private NugetGallery gallery;

  public ContentClass getRepositoryContentClass() {
    return contentClass;
  }

  protected Configurator getConfigurator() {
    return configurator;
  }

  public RepositoryKind getRepositoryKind() {
    return repositoryKind;
  }

  protected CRepositoryExternalConfigurationHolderFactory<?> getExternalConfigurationHolderFactory() {
    // Wraps the raw external configuration, cast to Xpp3Dom, in a
    // NugetShadowRepositoryConfiguration.
    return new CRepositoryExternalConfigurationHolderFactory<NugetShadowRepositoryConfiguration>() {
      public NugetShadowRepositoryConfiguration createExternalConfigurationHolder(final CRepository config) {
        return new NugetShadowRepositoryConfiguration((Xpp3Dom) config.getExternalConfiguration());
      }
    };
  }

  @Override
  public void setMasterRepository(final Repository masterRepository)
      throws IncompatibleMasterRepositoryException
  {
    // Records the master's content class for getMasterRepositoryContentClass. It is assigned
    // before the superclass examines the master.
    masterContentClass = masterRepository.getRepositoryContentClass();
    super.setMasterRepository(masterRepository);
  }

  public ContentClass getMasterRepositoryContentClass() {
    return masterContentClass;
  }

  @Override
  protected StorageLinkItem createLink(StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, StorageException
  {
    // Stays null when the item is not a .nupkg or when building the metadata throws, so the caller
    // receives null instead of a link.
    DefaultStorageLinkItem item1 = null;

    // build meta data for gallery

    if (NugetUtils.isNupkg(item)) {
      try {
        // A licensing failure is logged with its message only, and no gallery entry or link is
        // created.
        licenseManager.verifyLicenseAndFeature(feature);

        final Map<String, String> data = NuspecSplicer.consumeItem((StorageFileItem) item);

        // Keyed by this repository's id, the same key that drop uses later.
        gallery.put(getId(), data);

        // link the package under its NuGet coordinates
        final ResourceStoreRequest request = new NugetStoreRequest(data.get("ID"), data.get("VERSION"), false, false);
        // Copies the item's context so the link is stored with the same request context as the
        // original item.
        request.getRequestContext().putAll(item.getItemContext());

        // The link points at the master item's uid but is stored under the NuGet coordinates from
        // the request.
        item1 = new DefaultStorageLinkItem(this, request, true, true, item.getRepositoryItemUid());

        storeItem(false, item1);
      }
      catch (final LicensingException e) {
        getLogger().warn(e.getMessage());
      }
      catch (final Exception e) {
        getLogger().warn("Unable to build NuGet metadata for: " + item, e);
      }
    }

    return item1;
  }

  @Override
  protected void deleteLink(final StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException, StorageException
  {
    if (NugetUtils.isNupkg(item)) {

      // The same location string is used for identify and for gallery.delete, so lookup and
      // removal address the same row.
      final String location = ODataUtils.toSQL(item.getRepositoryItemUid());
      final String[] coords = gallery.identify(location);
      // Null coordinates mean the item was never indexed, so there is no link or row to remove.
      if (null != coords) {
        // remove the link stored under the package coordinates
        final ResourceStoreRequest request = new NugetStoreRequest(coords[0], coords[1], false, false);
        request.getRequestContext().putAll(item.getItemContext());
        try {
          // A missing link is ignored so that the gallery row below is still deleted.
          deleteItem(false, request);
        }
        catch (final ItemNotFoundException ignore) {
          // link already gone
        }
        gallery.delete(getId(), location);
      }
    }
  }

  @AllowConcurrentEvents
  @Subscribe
  public void onEvent(final RepositoryRegistryEventRemove event) {
    // Removal events arrive for every repository, so the identity check limits the drop to this
    // instance's own removal.
    if (event.getRepository() == this) { // drop metadata when repository is deleted
      gallery.drop(getId());
    }
  }

  @Override
  public void synchronizeWithMaster() {
    // Metadata is cleared only when the local status allows serving requests, while the superclass
    // synchronization always runs.
    if (getLocalStatus().shouldServiceRequest()) {
      gallery.drop(getId()); // drop metadata before resynchronizing
    }
    super.synchronizeWithMaster();
  }

}
