/*
 * Abstract base for handlers that apply remote item events to local proxy repositories. Four
 * collaborators arrive through single-assignment setter injection. The target mapping picks the
 * affected repositories from an event, and each repository's subscription config decides whether
 * delete or preemptive fetch happens. The cache-expiry, delete and fetch helpers each build a
 * ResourceStoreRequest for the event's path that carries the originating message in its context.
 * Preemptive fetches are not run inline: maybeFetch posts a PreemptiveFetchItemEvent to the event
 * bus, whose asynchronous inspector later calls back into doFetchItem, where failures are logged
 * rather than thrown.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.telralix.nexus.plugins.smartproxy.event.EventHandler;
import com.telralix.nexus.plugins.smartproxy.event.EventSubscriber;
import com.telralix.nexus.plugins.smartproxy.event.feed.EventFeedRecorder;
import com.telralix.nexus.plugins.smartproxy.event.internal.RemoteEventTargetMapping;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemEventMessage;

import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.events.AsynchronousEventInspector;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.routing.Manager;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.plexus.appevents.AbstractEvent;
import org.sonatype.plexus.appevents.Event;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * Support for {@link EventHandler}s that are dealing with {@link ItemEventMessage}s.
 */
public abstract class ItemHandlerSupport<E extends EventMessage<E>>
    extends ComponentSupport
    implements EventHandler
{
  private EventSubscriber eventSubscriber;

  /**
   * Each getter uses checkState, so a helper called before injection fails with
   * IllegalStateException instead of a NullPointerException deep inside the helper.
   */
  protected EventSubscriber getEventSubscriber() {
    checkState(eventSubscriber != null);
    return eventSubscriber;
  }

  @Inject
  public void setEventSubscriber(final EventSubscriber eventSubscriber) {
    // Each setter may run once; a second call throws IllegalStateException, and a null argument is
    // rejected by checkNotNull.
    checkState(this.eventSubscriber == null);
    this.eventSubscriber = checkNotNull(eventSubscriber);
  }

  private RemoteEventTargetMapping eventTargetMapping;

  protected RemoteEventTargetMapping getEventTargetMapping() {
    checkState(eventTargetMapping != null);
    return eventTargetMapping;
  }

  @Inject
  public void setEventTargetMapping(final RemoteEventTargetMapping eventTargetMapping) {
    checkState(this.eventTargetMapping == null);
    this.eventTargetMapping = checkNotNull(eventTargetMapping);
  }

  private EventBus eventBus;

  @Inject
  public void setEventBus(final EventBus eventBus) {
    checkState(this.eventBus == null);
    this.eventBus = checkNotNull(eventBus);
  }

  protected EventBus getEventBus() {
    checkState(eventBus != null);
    return eventBus;
  }

  private EventFeedRecorder eventFeedRecorder;

  protected EventFeedRecorder getEventFeedRecorder() {
    checkState(eventFeedRecorder != null);
    return eventFeedRecorder;
  }

  @Inject
  public void setEventFeedRecorder(final EventFeedRecorder eventFeedRecorder) {
    checkState(this.eventFeedRecorder == null);
    this.eventFeedRecorder = checkNotNull(eventFeedRecorder);
  }

  /**
   * The isDebugEnabled guard avoids reading the event's repo, node and path when debug output
   * would be discarded.
   */
  protected void logHandle(final @NonNls String message, final ItemEventMessage event) {
    if (log.isDebugEnabled()) {
      log.debug("{} [{}@{}]: {}", message, event.getRepoId(), event.getNodeId(), event.getPath());
    }
  }

  protected Collection<ProxyRepository> selectRepositories(final EventMessage event) {
    return getEventTargetMapping().select(event);
  }

  /**
   * Subscriptions are looked up by repository id; their config drives the choices made in
   * maybeDelete and maybeFetch.
   */
  protected EventSubscriber.Subscription subscriptionFor(final ProxyRepository repo) {
    return getEventSubscriber().getSubscription(repo.getId());
  }

  protected void recordEventFeed(final ProxyRepository repository, final EventMessage event) {
    getEventFeedRecorder().record(repository.getId(), event);
  }

  /**
   * Expiry is scoped to the event's path, and the message is attached so the repository code
   * handling the request can see which event triggered it.
   */
  protected void expireProxyCaches(final ProxyRepository repository, final ItemEventMessage event) {
    final ResourceStoreRequest request = new ResourceStoreRequest(event.getPath());
    attachContext(request.getRequestContext(), event);
    repository.expireProxyCaches(request);
  }

  protected void expireNotFoundCaches(final ProxyRepository repository, final ItemEventMessage event) {
    final ResourceStoreRequest request = new ResourceStoreRequest(event.getPath());
    attachContext(request.getRequestContext(), event);
    repository.expireNotFoundCaches(request);
  }

  protected void expireMetaData(final ProxyRepository repository, final ItemEventMessage event) {
    final ResourceStoreRequest request = new ResourceStoreRequest(event.getPath());
    attachContext(request.getRequestContext(), event);
    repository.getRepositoryMetadataManager().expireMetadataCaches(request);
  }

  /**
   * Deletion happens only when the repository's subscription enables delete. A missing item is
   * ignored because the goal, an absent item, already holds; any other exception propagates to the
   * caller.
   */
  protected void maybeDelete(final ProxyRepository repository, final ItemEventMessage event) throws Exception {
    final EventSubscriber.Configuration config = subscriptionFor(repository).config();
    if (config.isDelete()) {
      final ResourceStoreRequest request = new ResourceStoreRequest(event.getPath());
      attachContext(request.getRequestContext(), event);
      try {
        repository.deleteItem(false, request);
      }
      catch (ItemNotFoundException e) {
        log.trace("Item not found: {}; ignoring delete", event.getPath());
      }
    }
  }

  /**
   * Forces a remote-only retrieval so the item is refreshed from upstream rather than served from
   * local storage, and sets the routing manager's flag key to TRUE in the request context.
   */
  protected StorageItem fetchItem(final ProxyRepository repository, final ItemEventMessage event) throws Exception {
    final String path = event.getPath();

    if (log.isDebugEnabled()) {
      log.debug("Fetching remote item: {}, path: {}", repository.getId(), path);
    }

    final ResourceStoreRequest request = new ResourceStoreRequest(path);
    request.setRequestRemoteOnly(true);
    request.getRequestContext().put(Manager.ROUTING_REQUEST_NFS_FLAG_KEY, Boolean.TRUE);
    attachContext(request.getRequestContext(), event);

    final StorageItem item = repository.retrieveItem(false, request);
    log.debug("Fetched item: {}", item);
    return item;
  }

  /**
   * Stores the message under CONTEXT_EVENT_MESSAGE_KEY; an existing entry is overwritten, with a
   * warning so the replacement is visible in logs.
   */
  private void attachContext(final Map<String, Object> context, final EventMessage event) {
    if (context.containsKey(EventMessage.CONTEXT_EVENT_MESSAGE_KEY)) {
      log.warn("Replacing context");
    }
    context.put(EventMessage.CONTEXT_EVENT_MESSAGE_KEY, event);
  }

  /**
   * Event used to send off a preemptive-fetch-item off to another thread.
   */
  public static class PreemptiveFetchItemEvent
      extends AbstractEvent<ItemHandlerSupport>
  {
    /**
     * The repository and message are captured when the event is posted, so the asynchronous thread
     * needs no other state from the handler.
     */
    private final ProxyRepository repository;

    private final ItemEventMessage source;

    public PreemptiveFetchItemEvent(final ItemHandlerSupport eventSender, final ProxyRepository repository, final ItemEventMessage source) {
      super(eventSender);
      this.repository = repository;
      this.source = source;
    }

    /**
     * Runs on the inspector's thread; the event sender is the handler that posted the event, and
     * the private doFetchItem is reachable because this class is nested.
     */
    public void perform() {
      getEventSender().doFetchItem(repository, source);
    }
  }

  @Named
  @Singleton
  public static class PreemptiveFetchItemEventInspector
      extends ComponentSupport
      implements EventInspector, AsynchronousEventInspector
  {
    /**
     * Filters the bus so only preemptive fetch events reach inspect, which makes the unchecked
     * cast there hold.
     */
    @Override
    public boolean accepts(final Event<?> evt) {
      return evt instanceof PreemptiveFetchItemEvent;
    }

    @Override
    public void inspect(final Event<?> evt) {
      ((PreemptiveFetchItemEvent)evt).perform();
    }
  }

  /**
   * Swallows all exceptions because nothing on the asynchronous thread could handle them. A
   * missing remote item is expected and logged at debug; other failures log a warning, with the
   * stack trace only when trace is enabled.
   */
  private void doFetchItem(final ProxyRepository repository, final ItemEventMessage event) {
    try {
      fetchItem(repository, event);
    }
    catch (ItemNotFoundException e) {
      log.debug("Fetch failed: " + e);
    }
    catch (Exception e) {
      if (log.isTraceEnabled()) {
        log.warn("Fetch failed", e);
      }
      else {
        log.warn("Fetch failed: " + e);
      }
    }
  }

  /**
   * Posting returns without waiting for the fetch, so the caller never sees a fetch failure or the
   * fetched item.
   */
  protected void maybeFetch(final ProxyRepository repository, final ItemEventMessage event) {
    final EventSubscriber.Configuration config = subscriptionFor(repository).config();
    if (config.isPreemptiveFetch()) {
      getEventBus().post(new PreemptiveFetchItemEvent(this, repository, event));
    }
  }
}
