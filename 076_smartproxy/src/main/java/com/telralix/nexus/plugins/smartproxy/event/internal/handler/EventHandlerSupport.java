/*
 * Base for the event handlers. It holds five collaborators, each set once by method injection, and
 * offers the steps the handlers combine: mapping an event to target proxy repositories, recording
 * it in a repository's feed, expiring caches for the event's path, and deleting or preemptively
 * fetching that path when the repository's subscription configuration enables it. Each repository
 * step builds a ResourceStoreRequest for the event's path and attaches the source event to its
 * request context.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.telralix.nexus.plugins.smartproxy.event.EventHandler;
import com.telralix.nexus.plugins.smartproxy.event.EventSubscriber;
import com.telralix.nexus.plugins.smartproxy.event.feed.EventFeedRecorder;
import com.telralix.nexus.plugins.smartproxy.event.internal.RemoteEventTargetMapping;
import com.telralix.nexus.plugins.smartproxy.event.internal.RequestContextHelper;
import com.telralix.nexus.plugins.smartproxy.event.internal.fetch.ContentFetcher;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ContentEventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemEventMessage;

import java.util.Collection;

import javax.inject.Inject;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * {@link EventHandler} support.
 */
public abstract class EventHandlerSupport
    extends ComponentSupport
    implements EventHandler
{
  /**
   * Every collaborator field follows one rule: its setter throws IllegalStateException if called a
   * second time and NullPointerException on null, and its getter throws IllegalStateException
   * until the setter has run.
   */
  private EventSubscriber eventSubscriber;

  @SuppressWarnings({"NullableProblems"})
  protected EventSubscriber getEventSubscriber() {
    checkState(eventSubscriber != null);
    return eventSubscriber;
  }

  @Inject
  public void setEventSubscriber(final EventSubscriber eventSubscriber) {
    // Rejects a second injection, so a collaborator cannot be swapped once set.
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

  @SuppressWarnings({"NullableProblems"})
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

  private ContentFetcher contentFetcher;

  protected ContentFetcher getContentFetcher() {
    checkState(contentFetcher != null);
    return contentFetcher;
  }

  @Inject
  public void setContentFetcher(final ContentFetcher contentFetcher) {
    checkState(this.contentFetcher == null);
    this.contentFetcher = checkNotNull(contentFetcher);
  }

  /**
   * Log handle.
   */
  protected void logHandle(final @NonNls String message, final EventMessage event) {
    // Guarded so the event's repository and node ids are read only when debug logging is on.
    if (log.isDebugEnabled()) {
      log.debug("{} [{}@{}]", message, event.getRepoId(), event.getNodeId());
    }
  }

  /**
   * Log handle of {@link ItemEventMessage}.
   */
  protected void logHandle(final @NonNls String message, final ItemEventMessage event) {
    if (log.isDebugEnabled()) {
      // Chosen for arguments whose static type is ItemEventMessage, so those log lines also show
      // the item path.
      log.debug("{} [{}@{}]: {}", message, event.getRepoId(), event.getNodeId(), event.getPath());
    }
  }

  /**
   * Select target repositories of given event.
   */
  protected Collection<ProxyRepository> selectRepositories(final EventMessage event) {
    // Target selection is left wholly to the mapping; an empty result makes each handler's loop do
    // nothing.
    return getEventTargetMapping().select(event);
  }

  /**
   * Return subscription for a given repository.
   */
  protected EventSubscriber.Subscription subscriptionFor(final ProxyRepository repo) {
    // Looked up by repository id; the subscription supplies the configuration read by maybeDelete
    // and maybeFetch.
    return getEventSubscriber().getSubscription(repo.getId());
  }

  /**
   * Record given event into repository's event feed.
   */
  protected void recordEventFeed(final ProxyRepository repository, final EventMessage event) {
    // The feed is addressed by repository id, not by the repository object.
    getEventFeedRecorder().record(repository.getId(), event);
  }

  /**
   * Expire proxy caches of repository due to event.
   */
  protected void expireProxyCaches(final ProxyRepository repository, final ItemEventMessage event) {
    // The request covers only the event's path, with the event attached; the repository performs
    // the expiration itself.
    ResourceStoreRequest request = new ResourceStoreRequest(event.getPath());
    RequestContextHelper.attachEvent(request.getRequestContext(), event);
    repository.expireProxyCaches(request);
  }

  /**
   * Expire Not-Found caches of repository due to event.
   */
  protected void expireNotFoundCaches(final ProxyRepository repository, final ItemEventMessage event) {
    ResourceStoreRequest request = new ResourceStoreRequest(event.getPath());
    RequestContextHelper.attachEvent(request.getRequestContext(), event);
    repository.expireNotFoundCaches(request);
  }

  /**
   * Expire meta-data of repository due to event.
   */
  protected void expireMetaData(final ProxyRepository repository, final ItemEventMessage event) {
    ResourceStoreRequest request = new ResourceStoreRequest(event.getPath());
    RequestContextHelper.attachEvent(request.getRequestContext(), event);
    // Metadata expiry goes through the repository's metadata manager rather than the repository.
    repository.getRepositoryMetadataManager().expireMetadataCaches(request);
  }

  /**
   * Maybe delete the item from the repository's local cache, if configured to do so.
   */
  protected void maybeDelete(final ProxyRepository repository, final ContentEventMessage event) throws Exception {
    EventSubscriber.Configuration config = subscriptionFor(repository).config();
    // Nothing is deleted unless the repository's subscription enables delete.
    if (config.isDelete()) {
      ResourceStoreRequest request = new ResourceStoreRequest(event.getPath());
      RequestContextHelper.attachEvent(request.getRequestContext(), event);

      // don't care to delete non-existing item
      try {
        // A missing item counts as already deleted; any other exception propagates out of this
        // method to the calling handler.
        repository.deleteItem(false, request);
      }
      catch (ItemNotFoundException e) {
        log.trace("Item not found: {}; ignoring delete", event.getPath());
      }
    }
  }

  /**
   * Maybe fetch the item from remote, if configured.
   */
  protected void maybeFetch(final ProxyRepository repository, final ContentEventMessage event) {
    EventSubscriber.Configuration config = subscriptionFor(repository).config();
    // Only asks for a fetch when the subscription enables preemptive fetch; with
    // ContentFetcherImpl the retrieval then runs later, off the caller's thread.
    if (config.isPreemptiveFetch()) {
      getContentFetcher().fetch(repository, event);
    }
  }
}
