/*
 * Stand-in for the older host's repository API: base of the repositories. Serves requests from its
 * local storage, remembers paths not found, asks the access manager and the request strategies
 * first, tells the event bus of stored and deleted items, and takes its stored settings through the
 * type's configurator.
 */
package org.sonatype.nexus.proxy.repository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.configuration.model.AbstractXpp3DomExternalConfigurationHolder;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryExternalConfigurationHolderFactory;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.access.AccessManager;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.attributes.AttributesHandler;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStoreCreate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStoreUpdate;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.DefaultRepositoryItemUid;
import org.sonatype.nexus.proxy.item.DefaultStorageFileItem;
import org.sonatype.nexus.proxy.item.PreparedContentLocator;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.storage.local.LocalRepositoryStorage;
import org.sonatype.sisu.goodies.eventbus.EventBus;

public abstract class AbstractRepository
    extends AbstractLoggingComponent
    implements Repository, ConfigurableRepository
{
  @Inject
  private EventBus eventBus;

  @Inject
  private AccessManager accessManager;

  @Inject
  private AttributesHandler attributesHandler;

  private String id;

  private String name;

  private LocalStatus localStatus = LocalStatus.IN_SERVICE;

  private LocalRepositoryStorage localStorage;

  private String localUrl;

  private RepositoryWritePolicy writePolicy = RepositoryWritePolicy.ALLOW_WRITE;

  private boolean exposed = true;

  private boolean indexable;

  private boolean searchable;

  private boolean userManaged = true;

  private boolean notFoundCacheActive = true;

  /**
   * Each path stays in this set until expireNotFoundCaches removes it or one of its parent paths;
   * nothing here expires it by age, unlike the host, where each not-found entry expires after the
   * repository's not-found cache time to live.
   */
  private final Set<String> notFoundCache = ConcurrentHashMap.newKeySet();

  private final Map<String, RequestStrategy> requestStrategies = new LinkedHashMap<>();

  private AbstractXpp3DomExternalConfigurationHolder externalConfiguration;

  public abstract ContentClass getRepositoryContentClass();

  public abstract RepositoryKind getRepositoryKind();

  protected abstract Configurator getConfigurator();

  protected abstract CRepositoryExternalConfigurationHolderFactory<?> getExternalConfigurationHolderFactory();

  /**
   * Takes the stored settings: the type's own ones into their holder, then all through the
   * configurator.
   */
  public void configure(final CRepository config) throws ConfigurationException {
    externalConfiguration = getExternalConfigurationHolderFactory().createExternalConfigurationHolder(config);
    getConfigurator().applyConfiguration(this, config);
  }

  protected AbstractXpp3DomExternalConfigurationHolder getExternalConfiguration() {
    return externalConfiguration;
  }

  protected EventBus eventBus() {
    return eventBus;
  }

  @Override
  public AccessManager getAccessManager() {
    return accessManager;
  }

  @Override
  public AttributesHandler getAttributesHandler() {
    return attributesHandler;
  }

  @Override
  public <F> F adaptToFacet(final Class<F> facet) {
    return getRepositoryKind().isFacetAvailable(facet) && facet.isInstance(this) ? facet.cast(this) : null;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name != null ? name : id;
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public LocalStatus getLocalStatus() {
    return localStatus;
  }

  public void setLocalStatus(final LocalStatus localStatus) {
    this.localStatus = localStatus;
  }

  @Override
  public LocalRepositoryStorage getLocalStorage() {
    return localStorage;
  }

  public void setLocalStorage(final LocalRepositoryStorage localStorage) {
    this.localStorage = localStorage;
  }

  @Override
  public String getLocalUrl() {
    return localUrl;
  }

  public void setLocalUrl(final String localUrl) {
    this.localUrl = localUrl;
  }

  @Override
  public boolean isUserManaged() {
    return userManaged;
  }

  @Override
  public void setUserManaged(final boolean userManaged) {
    this.userManaged = userManaged;
  }

  public boolean isExposed() {
    return exposed;
  }

  @Override
  public void setExposed(final boolean exposed) {
    this.exposed = exposed;
  }

  @Override
  public RepositoryWritePolicy getWritePolicy() {
    return writePolicy;
  }

  @Override
  public void setWritePolicy(final RepositoryWritePolicy writePolicy) {
    this.writePolicy = writePolicy;
  }

  @Override
  public boolean isIndexable() {
    return indexable;
  }

  @Override
  public void setIndexable(final boolean indexable) {
    this.indexable = indexable;
  }

  @Override
  public boolean isSearchable() {
    return searchable;
  }

  @Override
  public void setSearchable(final boolean searchable) {
    this.searchable = searchable;
  }

  @Override
  public boolean isCompatible(final Repository repository) {
    return getRepositoryContentClass().isCompatible(repository.getRepositoryContentClass());
  }

  @Override
  public RepositoryItemUid createUid(final String path) {
    return new DefaultRepositoryItemUid(this, path);
  }

  // not found cache

  @Override
  public void setNotFoundCacheActive(final boolean notFoundCacheActive) {
    this.notFoundCacheActive = notFoundCacheActive;
  }

  @Override
  public void addToNotFoundCache(final ResourceStoreRequest request) {
    if (notFoundCacheActive) {
      notFoundCache.add(request.getRequestPath());
    }
  }

  @Override
  public void maintainNotFoundCache(final ResourceStoreRequest request) throws ItemNotFoundException {
    if (notFoundCacheActive && notFoundCache.contains(request.getRequestPath())) {
      throw new ItemNotFoundException(ItemNotFoundException.reasonFor(request, this, "Path found in not found cache"));
    }
  }

  @Override
  public void expireNotFoundCaches(final ResourceStoreRequest request) {
    notFoundCache.removeIf(path -> path.startsWith(request.getRequestPath()));
  }

  // request strategies

  @Override
  public synchronized Map<String, RequestStrategy> getRegisteredStrategies() {
    return new LinkedHashMap<>(requestStrategies);
  }

  @Override
  public synchronized RequestStrategy registerRequestStrategy(final String key, final RequestStrategy strategy) {
    return requestStrategies.put(key, strategy);
  }

  @Override
  public synchronized RequestStrategy unregisterRequestStrategy(final String key) {
    return requestStrategies.remove(key);
  }

  /**
   * Refuses a repository out of service; asks the access manager (unless a task asks) and the
   * request strategies.
   */
  protected void checkConditions(final boolean fromTask, final ResourceStoreRequest request, final Action action)
      throws IllegalOperationException, ItemNotFoundException, AccessDeniedException
  {
    if (!getLocalStatus().shouldServiceRequest()) {
      throw new RepositoryNotAvailableException(this);
    }
    if (!action.isReadAction() && getWritePolicy() == RepositoryWritePolicy.READ_ONLY) {
      throw new IllegalOperationException("Repository " + getId() + " is read-only");
    }
    if (!fromTask) {
      getAccessManager().decide(this, request, action);
    }
    for (RequestStrategy strategy : getRegisteredStrategies().values()) {
      strategy.onHandle(this, request, action);
    }
  }

  /**
   * As checkConditions, for writes: a refusal is an operation not allowed.
   */
  private void checkWriteConditions(final boolean fromTask, final ResourceStoreRequest request, final Action action)
      throws IllegalOperationException
  {
    try {
      checkConditions(fromTask, request, action);
    }
    catch (ItemNotFoundException | AccessDeniedException e) {
      throw new IllegalOperationException(e.getMessage());
    }
  }

  // items

  @Override
  public StorageItem retrieveItem(final ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, AccessDeniedException, IOException
  {
    return retrieveItem(false, request);
  }

  @Override
  public StorageItem retrieveItem(final boolean fromTask, final ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, AccessDeniedException, IOException
  {
    checkConditions(fromTask, request, Action.read);
    maintainNotFoundCache(request);
    try {
      StorageItem item = doRetrieveItem(request);
      if (item instanceof AbstractStorageItem) {
        ((AbstractStorageItem) item).setLastRequested(System.currentTimeMillis());
      }
      return item;
    }
    catch (ItemNotFoundException e) {
      addToNotFoundCache(request);
      throw e;
    }
  }

  /**
   * The item from the local storage.
   */
  protected StorageItem doRetrieveItem(final ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, IOException
  {
    return getLocalStorage().retrieveItem(this, request);
  }

  @Override
  public void storeItem(final ResourceStoreRequest request, final InputStream is, final Map<String, String> userAttributes)
      throws UnsupportedStorageOperationException, IllegalOperationException, AccessDeniedException, IOException
  {
    try {
      checkConditions(false, request, Action.create);
    }
    catch (ItemNotFoundException e) {
      throw new IllegalOperationException(e.getMessage());
    }
    DefaultStorageFileItem item = new DefaultStorageFileItem(this, request, true, true,
        new PreparedContentLocator(is, URLConnection.guessContentTypeFromName(request.getRequestPath())));
    if (userAttributes != null) {
      item.getAttributes().putAll(userAttributes);
    }
    storeItem(true, item);
  }

  @Override
  public void storeItem(final boolean fromTask, final StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, IOException
  {
    if (fromTask) {
      if (!getLocalStatus().shouldServiceRequest()) {
        throw new RepositoryNotAvailableException(this);
      }
    }
    else {
      checkWriteConditions(false, new ResourceStoreRequest(item.getPath()), Action.create);
    }
    boolean existed = getLocalStorage().containsItem(this, new ResourceStoreRequest(item.getPath()));
    getLocalStorage().storeItem(this, item);
    expireNotFoundCaches(new ResourceStoreRequest(item.getPath()));
    eventBus().post(existed ? new RepositoryItemEventStoreUpdate(this, item) : new RepositoryItemEventStoreCreate(this, item));
  }

  @Override
  public void createCollection(final ResourceStoreRequest request, final Map<String, String> userAttributes)
      throws UnsupportedStorageOperationException
  {
    // Always refuses here, unlike the host, where a call like this stores a new collection item at
    // the path.
    throw new UnsupportedStorageOperationException("Folders are made when items are stored: " + request.getRequestPath());
  }

  @Override
  public void deleteItem(final ResourceStoreRequest request)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException,
      AccessDeniedException, IOException
  {
    checkConditions(false, request, Action.delete);
    deleteItem(true, request);
  }

  /**
   * Deletes the item from the local storage; fromTask skips the access check.
   */
  public void deleteItem(final boolean fromTask, final ResourceStoreRequest request)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException, StorageException
  {
    if (!fromTask) {
      checkWriteConditions(false, request, Action.delete);
    }
    StorageItem item = getLocalStorage().retrieveItem(this, request);
    getLocalStorage().deleteItem(this, request);
    eventBus().post(new RepositoryItemEventDelete(this, item));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(id=" + getId() + ")";
  }
}
