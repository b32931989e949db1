/*
 * Listens on the event bus for repository item, cache-expiry, group-membership, batch and
 * prefix-file events and republishes them as protocol EventMessages through the EventPublisher,
 * one message per recipient repository id. Item events are first wrapped in ItemEvent and checked
 * against the ignore rules (group repositories, /.meta and /.index paths). Recipients are the
 * source repository plus every group reachable through getGroupsOfRepository, keeping only ids the
 * publisher reports as enabled. Before each publish, the receivedBy list of an EventMessage stored
 * in the source event's context is copied onto the new message. The instance registers itself
 * while being constructed and unregisters when NexusStoppedEvent arrives.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.EventPublisher;
import com.telralix.nexus.plugins.smartproxy.event.protocol.CacheExpiredEvent;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ContentAdvisory;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ContentEventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemCreatedEvent;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemDeletedEvent;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemUpdatedEvent;
import com.telralix.nexus.plugins.smartproxy.event.protocol.PrefixFilePublishedEvent;
import com.telralix.nexus.plugins.smartproxy.event.protocol.PrefixFileUnpublishedEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.proxy.events.NexusStoppedEvent;
import org.sonatype.nexus.proxy.events.RepositoryEventExpireNotFoundCaches;
import org.sonatype.nexus.proxy.events.RepositoryEventExpireProxyCaches;
import org.sonatype.nexus.proxy.events.RepositoryGroupMembersChangedEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemBatchEventAdded;
import org.sonatype.nexus.proxy.events.RepositoryItemBatchEventRemoved;
import org.sonatype.nexus.proxy.events.RepositoryItemEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCacheCreate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCacheUpdate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDeleteRoot;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStoreCreate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStoreUpdate;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageCompositeItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.maven.routing.events.PrefixFilePublishedRepositoryEvent;
import org.sonatype.nexus.proxy.maven.routing.events.PrefixFileUnpublishedRepositoryEvent;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Inspector to publish {@link EventMessage} instances to the {@link EventPublisher}.
 */
@Named
@EagerSingleton
public class PublishEventInspector
    extends ComponentSupport
{
  /**
   * Each setter appends ".name:-true}" to this, giving keys such as
   * "${smartproxy.publishEventInspector.ignoreGroupItemEvents:-true}", so true applies when the
   * property is unset.
   */
  @NonNls
  private static final String CPREFIX = "${smartproxy.publishEventInspector";

  /**
   * The bare form matches the directory itself and the slash form matches what lies under it, so
   * "/.indexer" is not treated as an index path.
   */
  @NonNls
  private static final String INDEX_ITEM_PREFIX = "/.index";

  @NonNls
  private static final String INDEX_ITEM_SLASH_PREFIX = "/.index/";

  @NonNls
  private static final String META_ITEM_PREFIX = "/.meta";

  @NonNls
  private static final String META_ITEM_SLASH_PREFIX = "/.meta/";

  private final EventBus eventBus;

  private final Provider<EventPublisher> publisherProvider;

  private final RepositoryRegistry repositoryRegistry;

  /**
   * Starts null and is filled by getPublisher on first use, not in the constructor.
   */
  private EventPublisher publisher;

  @Inject
  public PublishEventInspector(final EventBus eventBus,
                               final Provider<EventPublisher> publisherProvider,
                               final RepositoryRegistry repositoryRegistry)
  {
    this.eventBus = checkNotNull(eventBus);
    this.publisherProvider = checkNotNull(publisherProvider);
    this.repositoryRegistry = checkNotNull(repositoryRegistry);
    // Registration happens before setter injection, so an early event sees the ignore flags at
    // their field defaults of true; instance field initializers have already run at this point.
    eventBus.register(this);
  }

  private boolean ignoreGroupItemEvents = true;

  @Inject
  public void setIgnoreGroupItemEvents(@Named(CPREFIX + ".ignoreGroupItemEvents:-true}")
                                       final boolean ignoreGroupItemEvents)
  {
    this.ignoreGroupItemEvents = ignoreGroupItemEvents;
    log.debug("Ignore group item events: {}", ignoreGroupItemEvents);
  }

  private boolean ignoreCacheEventsWhenNotAltered = true;

  @Inject
  public void setIgnoreCacheEventsWhenNotAltered(@Named(CPREFIX + ".ignoreCacheEventsWhenNotAltered:-true}")
                                                 final boolean ignoreCacheEventsWhenNotAltered)
  {
    this.ignoreCacheEventsWhenNotAltered = ignoreCacheEventsWhenNotAltered;
    log.debug("Ignore cache events when not altered: {}", ignoreCacheEventsWhenNotAltered);
  }

  private boolean ignoreMetaPathEvents = true;

  @Inject
  public void setIgnoreMetaPathEvents(@Named(CPREFIX + ".ignoreMetaPathEvents:-true}")
                                      final boolean ignoreMetaPathEvents)
  {
    this.ignoreMetaPathEvents = ignoreMetaPathEvents;
    log.debug("Ignore {} path events: {}", META_ITEM_PREFIX, ignoreMetaPathEvents);
  }

  private boolean ignoreIndexPathEvents = true;

  @Inject
  public void setIgnoreIndexPathEvents(@Named(CPREFIX + ".ignoreIndexPathEvents:-true}")
                                       final boolean ignoreIndexPathEvents)
  {
    this.ignoreIndexPathEvents = ignoreIndexPathEvents;
    log.debug("Ignore {} path events: {}", INDEX_ITEM_PREFIX, ignoreIndexPathEvents);
  }

  /**
   * Calls the provider at most once per non-null result and reuses that instance for every later
   * call.
   */
  private EventPublisher getPublisher() {
    if (publisher == null) {
      publisher = publisherProvider.get();
    }
    return publisher;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventStoreCreate event) throws Exception {
    // Store and cache creations both become item-created messages; the two update handlers below
    // likewise share the updated path.
    maybeFireItemCreated(ItemEvent.create(event));
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventCacheCreate event) throws Exception {
    maybeFireItemCreated(ItemEvent.create(event));
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventStoreUpdate event) throws Exception {
    maybeFireItemUpdated(ItemEvent.create(event));
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventCacheUpdate event) throws Exception {
    maybeFireItemUpdated(ItemEvent.create(event));
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventDeleteRoot event) throws Exception {
    // Only the root of a deletion is subscribed, so a deleted tree yields messages for its root
    // path alone.
    maybeFireItemDeleted(ItemEvent.create(event));
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryEventExpireNotFoundCaches event) throws Exception {
    maybeFireNotFoundCacheCleared(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryEventExpireProxyCaches event) throws Exception {
    maybeFireProxyCacheCleared(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryGroupMembersChangedEvent event) throws Exception {
    maybeFireGroupMembersChanged(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemBatchEventAdded event) throws Exception {
    maybeFireItemBatchEventAdded(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemBatchEventRemoved event) throws Exception {
    maybeFireItemBatchEventRemoved(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final PrefixFilePublishedRepositoryEvent event) throws Exception {
    maybeFirePrefixFilePublished(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final PrefixFileUnpublishedRepositoryEvent event) throws Exception {
    maybeFirePrefixFileUnpublished(event);
  }

  @Subscribe
  public void on(final NexusStoppedEvent event) throws Exception {
    // After this, no further repository events are translated into messages.
    eventBus.unregister(this);
  }

  //
  // Recipient calculation
  //

  private boolean isGroup(final Repository repository) {
    // A repository counts as a group when its kind offers the GroupRepository facet, not by its
    // class.
    return repository.getRepositoryKind().isFacetAvailable(GroupRepository.class);
  }

  private Set<String> recipients(final Repository repository, final Object event) {
    // A LinkedHashSet keeps discovery order and drops repeats. Example: R in G1 and G2, both in
    // G3, all enabled: R, G1, G3, G2, with G3 added once even though two paths reach it.
    Set<String> recipients = Sets.newLinkedHashSet();
    includeRecipients(repository, recipients);

    if (log.isTraceEnabled()) {
      log.trace("Calculated recipients for event: {}@{} -> {}", new Object[]{event.getClass().getSimpleName(), repository.getId(), recipients});
    }

    return recipients;
  }

  private void includeRecipients(final Repository repository, final Set<String> recipients) {
    // if not allowed then skip this repo
    final String repoId = repository.getId();
    // A disabled repository is left out, but the loop below still visits its groups, so enabled
    // groups above it still receive messages.
    if (getPublisher().isEnabled(repoId)) {
      recipients.add(repoId);
    }

    // also publish for the containing groups
    List<GroupRepository> groups = repositoryRegistry.getGroupsOfRepository(repository);
    // A null group list simply ends this branch of the recursion.
    if (groups != null) {
      for (GroupRepository group : groups) {
        includeRecipients(group, recipients);
      }
    }
  }

  //
  // Event transmission
  //

  private void publish(final Object source, final EventMessage event) throws Exception {
    // The receivedBy list is filled before the publisher sees the message.
    applyPreviouslyReceivedBy(source, event);
    getPublisher().publish(event);
  }

  /**
   * Which context is read depends on the source type. Batch, group-membership and prefix-file
   * events match none of these branches and get an empty map, so they never inherit a receivedBy
   * list.
   */
  private Map<String, Object> extractContext(final Object source) {
    if (source instanceof ItemEvent) {
      return ((ItemEvent) source).getContext();
    }
    else if (source instanceof RepositoryItemEvent) {
      return ((RepositoryItemEvent) source).getItemContext();
    }
    else if (source instanceof RepositoryEventExpireNotFoundCaches) {
      return ((RepositoryEventExpireNotFoundCaches) source).getRequestContext();
    }
    else if (source instanceof RepositoryEventExpireProxyCaches) {
      return ((RepositoryEventExpireProxyCaches) source).getRequestContext();
    }
    return Collections.emptyMap();
  }

  private void applyPreviouslyReceivedBy(final Object source, final EventMessage<?> event) {
    Map<String, Object> context = extractContext(source);
    // Reads the message stored under this key, as RequestContextHelper.attachEvent does; an absent
    // key leaves the new message's list unchanged.
    EventMessage<?> contextEvent = (EventMessage) context.get(EventMessage.CONTEXT_EVENT_MESSAGE_KEY);
    if (contextEvent != null) {
      // Appends rather than replaces, so receivers already on the new message are kept.
      event.getReceivedByList().addAll(contextEvent.getReceivedByList());
    }
  }

  //
  // Ignore Rules
  //

  private boolean isIgnored(final ItemEvent event) {
    // The group check comes first, so a group item event is dropped whatever its path.
    if (ignoreGroupItemEvents && isGroup(event.getRepository())) {
      return true;
    }

    return isIgnorePath(event.getItemPath());
  }

  @VisibleForTesting
  boolean isIgnorePath(final String path) {
    // A null path is never ignored.
    if (path != null) {
      // Example with the flag on: "/.meta" and "/.meta/a" are ignored, while "/.metadata" is not,
      // because it neither equals the prefix nor starts with "/.meta/".
      if (ignoreMetaPathEvents && (path.equals(META_ITEM_PREFIX) || path.startsWith(META_ITEM_SLASH_PREFIX))) {
        return true;
      }
      if (ignoreIndexPathEvents && (path.equals(INDEX_ITEM_PREFIX) || path.startsWith(INDEX_ITEM_SLASH_PREFIX))) {
        return true;
      }
    }

    return false;
  }

  //
  // Item events
  //

  @VisibleForTesting
  static enum ItemType
  {
    /**
     * Classifies a storage item so it can be reported as a ContentAdvisory type.
     */
    UNKNOWN,
    FILE,
    LINK,
    COLLECTION,
    COMPOSITE;

    /**
     * COMPOSITE has no case of its own and reaches the default, so it encodes as UNKNOWN.
     */
    public ContentAdvisory.Type encode() {
      switch (this) {
        case UNKNOWN:
          return ContentAdvisory.Type.UNKNOWN;
        case FILE:
          return ContentAdvisory.Type.FILE;
        case LINK:
          return ContentAdvisory.Type.LINK;
        case COLLECTION:
          return ContentAdvisory.Type.COLLECTION;
        default:
          return ContentAdvisory.Type.UNKNOWN;
      }
    }

    /**
     * The first matching check wins, so an item that implements more than one of these interfaces
     * is classified by the earliest one; anything else is UNKNOWN.
     */
    public static ItemType forItem(final StorageItem item) {
      if (item instanceof StorageCollectionItem) {
        return COLLECTION;
      }
      else if (item instanceof StorageLinkItem) {
        return LINK;
      }
      else if (item instanceof StorageCompositeItem) {
        return COMPOSITE;
      }
      else if (item instanceof StorageFileItem) {
        return FILE;
      }
      return UNKNOWN;
    }
  }

  private void maybeFireItemCreated(final ItemEvent event) throws Exception {
    if (isIgnored(event)) {
      return;
    }

    // One ItemCreatedEvent per recipient id, each carrying the same path; the updated and deleted
    // variants below follow the same pattern.
    for (String repoId : recipients(event.getRepository(), event)) {
      publishWithContentAdvisory(
          event,
          new ItemCreatedEvent()
              .setRepoId(repoId)
              .setPath(event.getItemPath())
      );
    }
  }

  private void maybeFireItemUpdated(final ItemEvent event) throws Exception {
    if (isIgnored(event)) {
      return;
    }

    for (String repoId : recipients(event.getRepository(), event)) {
      publishWithContentAdvisory(
          event,
          new ItemUpdatedEvent()
              .setRepoId(repoId)
              .setPath(event.getItemPath())
      );
    }
  }

  private void maybeFireItemDeleted(final ItemEvent event) throws Exception {
    if (isIgnored(event)) {
      return;
    }

    for (String repoId : recipients(event.getRepository(), event)) {
      publishWithContentAdvisory(
          event,
          new ItemDeletedEvent()
              .setRepoId(repoId)
              .setPath(event.getItemPath())
      );
    }
  }

  private void publishWithContentAdvisory(final ItemEvent event, final ContentEventMessage<?> message) throws Exception {
    // The ItemEvent is the source, so its stored context supplies the receivedBy list.
    publish(event, message);
  }

  //
  // Invalidate not-found cache events
  //

  private void maybeFireNotFoundCacheCleared(final RepositoryEventExpireNotFoundCaches event) throws Exception {
    // With the flag on, an expiry that changed nothing produces no messages. The path filter below
    // applies here, but the group filter does not, so group repositories can emit cache events.
    if (ignoreCacheEventsWhenNotAltered && !event.isCacheAltered()) {
      return;
    }

    if (isIgnorePath(event.getPath())) {
      return;
    }

    for (String repoId : recipients(event.getRepository(), event)) {
      publish(
          event,
          new CacheExpiredEvent()
              .setRepoId(repoId)
              .setPath(event.getPath())
              .addTypes(CacheExpiredEvent.ExpireType.NFC)
      );
    }
  }

  //
  // Invalidate proxy cache events
  //

  private void maybeFireProxyCacheCleared(final RepositoryEventExpireProxyCaches event) throws Exception {
    if (ignoreCacheEventsWhenNotAltered && !event.isCacheAltered()) {
      return;
    }

    if (isIgnorePath(event.getPath())) {
      return;
    }

    for (String repoId : recipients(event.getRepository(), event)) {
      publish(
          event,
          new CacheExpiredEvent()
              .setRepoId(repoId)
              .setPath(event.getPath())
              .addTypes(CacheExpiredEvent.ExpireType.PROXY)
      );
    }
  }

  //
  // Group member change events
  //

  private void maybeFireGroupMembersChanged(final RepositoryGroupMembersChangedEvent event) throws Exception {
    // NOTE: Expires metadata (and NFC when members are added) for the whole group
    for (String repoId : recipients(event.getRepository(), event)) {
      // Emits one message per recipient per change kind. Example: changes {MEMBER_ADDED,
      // MEMBER_REMOVED} with two recipients give four messages, all for path "/": ADDED expires
      // NFC and metadata, while removals and reorders expire metadata only.
      for (RepositoryGroupMembersChangedEvent.MemberChange change : event.getMemberChangeSet()) {
        switch (change) {
          case MEMBER_ADDED:
            publish(
                event,
                new CacheExpiredEvent()
                    .setRepoId(repoId)
                    .setPath("/")
                    .addTypes(CacheExpiredEvent.ExpireType.NFC)
                    .addTypes(CacheExpiredEvent.ExpireType.METADATA)
            );
            break;

          case MEMBER_REMOVED:
          case MEMBER_REORDERED:
            publish(
                event,
                new CacheExpiredEvent()
                    .setRepoId(repoId)
                    .setPath("/")
                    .addTypes(CacheExpiredEvent.ExpireType.METADATA)
            );
            break;

          default:
            throw new Error();
        }
      }
    }
  }

  //
  // Batch item transaction events
  //

  private void maybeFireItemBatchEventAdded(RepositoryItemBatchEventAdded event) throws Exception {
    // Batch items are wrapped without a context, so no receivedBy list is copied, and each item
    // goes through the ignore rules on its own.
    for (StorageItem item : event.getItems()) {
      maybeFireItemCreated(ItemEvent.create(event.getRepository(), item));
    }
  }

  private void maybeFireItemBatchEventRemoved(RepositoryItemBatchEventRemoved event) throws Exception {
    for (StorageItem item : event.getItems()) {
      maybeFireItemDeleted(ItemEvent.create(event.getRepository(), item));
    }
  }

  //
  // Prefix file events
  //

  private void maybeFirePrefixFilePublished(final PrefixFilePublishedRepositoryEvent event) throws Exception {
    // Prefix-file messages go only to the repository itself, never to its groups, and skip the
    // ignore rules; unpublish below works the same way.
    String repoId = event.getRepository().getId();
    if (getPublisher().isEnabled(repoId)) {
      publish(
          event,
          new PrefixFilePublishedEvent().setRepoId(repoId)
      );
    }
  }

  private void maybeFirePrefixFileUnpublished(final PrefixFileUnpublishedRepositoryEvent event) throws Exception {
    String repoId = event.getRepository().getId();
    if (getPublisher().isEnabled(repoId)) {
      publish(
          event,
          new PrefixFileUnpublishedEvent().setRepoId(repoId)
      );
    }
  }

  /**
   * Wraps various bits of extracted information for relavent events to avoid re-extraction for multiple recipients.
   */
  @VisibleForTesting
  static class ItemEvent
  {
    /**
     * Extracted once per source event and shared by every recipient's message.
     */
    private final Repository repository;

    private final Map<String, Object> context;

    private final String itemPath;

    private final ItemType itemType;

    private final Long size;

    private final String mimeType;

    /**
     * Repository, context and path must be non-null; type, size and MIME type may be null.
     */
    private ItemEvent(final Repository repository,
                      final Map<String, Object> context,
                      final String itemPath,
                      final ItemType itemType,
                      final Long size,
                      final String mimeType)
    {
      this.repository = checkNotNull(repository);
      this.context = checkNotNull(context);
      this.itemPath = checkNotNull(itemPath);
      this.itemType = itemType;
      this.size = size;
      this.mimeType = mimeType;
    }

    public Repository getRepository() {
      return repository;
    }

    public Map<String, Object> getContext() {
      return context;
    }

    public String getItemPath() {
      return itemPath;
    }

    public ItemType getItemType() {
      return itemType;
    }

    public Long getSize() {
      return size;
    }

    public String getMimeType() {
      return mimeType;
    }

    private static ItemEvent create(final Repository repository, final StorageItem item, final Map<String, Object> context) {
      checkNotNull(repository);
      checkNotNull(item);

      // Size and MIME type are set only for file items; every other item type leaves both null.
      Long size = null;
      String mimeType = null;

      if (item instanceof StorageFileItem) {
        StorageFileItem fileItem = (StorageFileItem) item;
        size = fileItem.getLength();
        mimeType = fileItem.getMimeType();
      }

      return new ItemEvent(
          repository,
          context,
          item.getPath(),
          ItemType.forItem(item),
          size,
          mimeType
      );
    }

    public static ItemEvent create(final RepositoryItemEvent event) {
      checkNotNull(event);
      // Carries the event's item context, so messages built from it can inherit a receivedBy list.
      return create(event.getRepository(), event.getItem(), event.getItemContext());
    }

    public static ItemEvent create(final Repository repository, final StorageItem item) {
      // Used for batch items, which have no context of their own, so the map is empty.
      return create(repository, item, Collections.<String, Object>emptyMap());
    }
  }
}
