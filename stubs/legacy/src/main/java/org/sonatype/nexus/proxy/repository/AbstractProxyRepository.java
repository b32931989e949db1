/*
 * Stand-in for the older host's repository API: base of the proxy repositories. Serves from the
 * local storage first; what is missing there is fetched from the remote, checked by the file type
 * validators and cached.
 */
package org.sonatype.nexus.proxy.repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.RemoteStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCacheCreate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCacheUpdate;
import org.sonatype.nexus.proxy.events.RepositoryItemValidationEvent;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.validator.FileTypeValidator;
import org.sonatype.nexus.proxy.repository.validator.FileTypeValidator.FileTypeValidity;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.storage.remote.DefaultRemoteStorageContext;
import org.sonatype.nexus.proxy.storage.remote.RemoteRepositoryStorage;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

public abstract class AbstractProxyRepository
    extends AbstractRepository
    implements ProxyRepository
{
  @Inject
  private NexusConfiguration nexusConfiguration;

  @Inject
  private List<FileTypeValidator> fileTypeValidators = new ArrayList<>();

  private String remoteUrl;

  private RemoteRepositoryStorage remoteStorage;

  private RemoteStorageContext remoteStorageContext;

  private boolean fileTypeValidation;

  private boolean itemAgingActive = true;

  private boolean autoBlockActive = true;

  @Override
  public String getRemoteUrl() {
    return remoteUrl;
  }

  @Override
  public void setRemoteUrl(final String remoteUrl) {
    this.remoteUrl = remoteUrl;
  }

  @Override
  public RemoteRepositoryStorage getRemoteStorage() {
    return remoteStorage;
  }

  @Override
  public void setRemoteStorage(final RemoteRepositoryStorage remoteStorage) {
    this.remoteStorage = remoteStorage;
  }

  /**
   * This proxy's settings, falling back to the server's.
   */
  @Override
  public synchronized RemoteStorageContext getRemoteStorageContext() {
    if (remoteStorageContext == null) {
      remoteStorageContext = new DefaultRemoteStorageContext(
          nexusConfiguration != null ? nexusConfiguration.getGlobalRemoteStorageContext() : null);
    }
    return remoteStorageContext;
  }

  @Override
  public void setFileTypeValidation(final boolean doValidate) {
    this.fileTypeValidation = doValidate;
  }

  public boolean isItemAgingActive() {
    return itemAgingActive;
  }

  @Override
  public void setItemAgingActive(final boolean value) {
    this.itemAgingActive = value;
  }

  public boolean isAutoBlockActive() {
    return autoBlockActive;
  }

  @Override
  public void setAutoBlockActive(final boolean autoBlockActive) {
    this.autoBlockActive = autoBlockActive;
  }

  /**
   * The local copy unless the request wants the remote only; the remote one (then cached) when
   * there is no local copy and the request may go remote.
   */
  @Override
  protected StorageItem doRetrieveItem(final ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, IOException
  {
    // A local copy is served whatever its age, and itemAgingActive and autoBlockActive are only
    // stored. The host differs: there, with aging on, a copy older than the max age is checked
    // against the remote again, and a remote that cannot be reached is blocked automatically.
    if (!request.isRequestRemoteOnly()) {
      try {
        return super.doRetrieveItem(request);
      }
      catch (ItemNotFoundException e) {
        if (request.isRequestLocalOnly() || getRemoteUrl() == null) {
          throw e;
        }
      }
    }
    return doRetrieveRemoteItem(request);
  }

  /**
   * Fetches the item from the remote URL, caches it and checks it; an item failing the checks is
   * dropped again.
   */
  protected AbstractStorageItem doRetrieveRemoteItem(final ResourceStoreRequest request)
      throws ItemNotFoundException, RemoteStorageException, StorageException
  {
    AbstractStorageItem item = doCacheItem(getRemoteStorage().retrieveItem(this, request, getRemoteUrl()));
    List<RepositoryItemValidationEvent> events = new ArrayList<>();
    boolean valid = doValidateRemoteItemContent(request, getRemoteUrl(), item, events);
    for (RepositoryItemValidationEvent event : events) {
      eventBus().post(event);
    }
    if (!valid) {
      try {
        getLocalStorage().deleteItem(this, request);
      }
      catch (UnsupportedStorageOperationException e) {
        getLogger().warn("Cannot drop invalid item {}", request.getRequestPath(), e);
      }
      throw new ItemNotFoundException(ItemNotFoundException.reasonFor(request, this, "Remote item failed validation"));
    }
    return item;
  }

  /**
   * Stores the fetched item in the local storage and answers the stored copy.
   */
  protected AbstractStorageItem doCacheItem(final AbstractStorageItem item) throws LocalStorageException {
    ResourceStoreRequest request = new ResourceStoreRequest(item.getPath());
    boolean existed = getLocalStorage().containsItem(this, request);
    try {
      getLocalStorage().storeItem(this, item);
      AbstractStorageItem cached = getLocalStorage().retrieveItem(this, request);
      cached.setRemoteChecked(System.currentTimeMillis());
      cached.getItemContext().putAll(item.getItemContext());
      expireNotFoundCaches(request);
      eventBus().post(existed ? new RepositoryItemEventCacheUpdate(this, cached)
          : new RepositoryItemEventCacheCreate(this, cached));
      return cached;
    }
    catch (UnsupportedStorageOperationException | ItemNotFoundException e) {
      throw new LocalStorageException("Cannot cache " + item.getPath() + " in " + getId(), e);
    }
  }

  /**
   * Asks the file type validators about a fetched file (when validation is on); each refusal adds an
   * event.
   */
  protected boolean doValidateRemoteItemContent(final ResourceStoreRequest request, final String baseUrl,
                                                final AbstractStorageItem item,
                                                final List<RepositoryItemValidationEvent> events)
  {
    boolean valid = true;
    if (fileTypeValidation && item instanceof StorageFileItem) {
      for (FileTypeValidator validator : fileTypeValidators) {
        if (validator.isExpectedFileType((StorageFileItem) item) == FileTypeValidity.INVALID) {
          events.add(new RepositoryItemValidationEvent(this, item,
              "Content of " + item.getPath() + " fetched from " + baseUrl + " is not of its expected type"));
          valid = false;
        }
      }
    }
    return valid;
  }
}
