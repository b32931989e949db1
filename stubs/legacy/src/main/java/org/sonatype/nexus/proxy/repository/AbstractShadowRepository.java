/*
 * Stand-in for the older host's repository API: base of the shadow (virtual) repositories, which
 * show the items of a master repository as links in their own layout. Links follow the master's
 * stored and deleted items; synchronizing walks the whole master.
 */
package org.sonatype.nexus.proxy.repository;

import javax.inject.Inject;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.events.RepositoryItemEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCache;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStore;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;

public abstract class AbstractShadowRepository
    extends AbstractRepository
    implements ShadowRepository
{
  @Inject
  private Walker walker;

  private Repository masterRepository;

  /**
   * The content class a master must hold.
   */
  public abstract ContentClass getMasterRepositoryContentClass();

  protected abstract StorageLinkItem createLink(StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, StorageException;

  protected abstract void deleteLink(StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException, StorageException;

  @Override
  public Repository getMasterRepository() {
    return masterRepository;
  }

  public void setMasterRepository(final Repository masterRepository) throws IncompatibleMasterRepositoryException {
    if (!getMasterRepositoryContentClass().isCompatible(masterRepository.getRepositoryContentClass())) {
      throw new IncompatibleMasterRepositoryException(
          "Repository " + masterRepository.getId() + " can't be the master of " + getId());
    }
    this.masterRepository = masterRepository;
  }

  /**
   * Makes the links of all the master's files again.
   */
  public void synchronizeWithMaster() {
    if (masterRepository == null || !getLocalStatus().shouldServiceRequest()) {
      return;
    }
    DefaultWalkerContext context = new DefaultWalkerContext(masterRepository, new ResourceStoreRequest("/"));
    context.getProcessors().add(new AbstractFileWalkerProcessor()
    {
      @Override
      protected void processFileItem(final WalkerContext ctx, final org.sonatype.nexus.proxy.item.StorageFileItem item)
          throws Exception
      {
        createLink(item);
      }
    });
    walker.walk(context);
  }

  private boolean ofMaster(final RepositoryItemEvent event) {
    return masterRepository != null && event.getRepository() == masterRepository;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onMasterItemStored(final RepositoryItemEventStore event) throws Exception {
    if (ofMaster(event)) {
      createLink(event.getItem());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onMasterItemCached(final RepositoryItemEventCache event) throws Exception {
    if (ofMaster(event)) {
      createLink(event.getItem());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onMasterItemDeleted(final RepositoryItemEventDelete event) throws Exception {
    if (ofMaster(event)) {
      deleteLink(event.getItem());
    }
  }
}
