/*
 * Turns a fetch request into an asynchronous retrieval. fetch checks its arguments, posts a
 * PreemptiveFetchItemEvent carrying the repository and message on the event bus, and returns at
 * once. The nested inspector is marked Asynchronous and allows concurrent events; it receives that
 * event and calls perform, which calls back into the posting component's doFetchItem. doFetchItem
 * runs fetchItem, which retrieves the message's path from the repository, and turns any failure
 * into a log line, so nothing is thrown back to the bus.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.fetch;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.internal.RequestContextHelper;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ContentEventMessage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.events.AbstractEvent;
import org.sonatype.nexus.events.Asynchronous;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.routing.Manager;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Default {@link ContentFetcher} implementation.
 */
@Named
@Singleton
public class ContentFetcherImpl
    extends ComponentSupport
    implements ContentFetcher
{
  private final EventBus eventBus;

  @Inject
  public ContentFetcherImpl(final EventBus eventBus) {
    this.eventBus = checkNotNull(eventBus);
  }

  // Async handling

  public static class PreemptiveFetchItemEvent
      extends AbstractEvent<ContentFetcherImpl>
  {
    private final ProxyRepository repository;

    private final ContentEventMessage source;

    public PreemptiveFetchItemEvent(final ContentFetcherImpl component, final ProxyRepository repository, final ContentEventMessage source) {
      super(component);
      this.repository = repository;
      this.source = source;
    }

    /**
     * Calls back into the ContentFetcherImpl handed to the constructor; being nested in it, this
     * class may reach the private doFetchItem.
     */
    public void perform() {
      getEventSender().doFetchItem(repository, source);
    }
  }

  @Named
  @Singleton
  public static class PreemptiveFetchItemEventInspector
      extends ComponentSupport
      implements EventSubscriber, Asynchronous
  {
    @Subscribe
    @AllowConcurrentEvents
    public void inspect(final PreemptiveFetchItemEvent event) {
      event.perform();
    }
  }

  //
  // ContentFetcher iface
  //

  /**
   * Initiate asynchronous fetch of item from remote proxy.
   */
  @Override
  public void fetch(final ProxyRepository repository, final ContentEventMessage event) {
    checkNotNull(repository);
    checkNotNull(event);

    // Only posts the event; the retrieval runs later in the inspector, so the caller never sees
    // fetch errors.
    eventBus.post(new PreemptiveFetchItemEvent(this, repository, event));
  }

  // Implementation (called from async event)

  private StorageItem fetchItem(final ProxyRepository repository, final ContentEventMessage event) throws Exception {
    String path = event.getPath();

    if (log.isDebugEnabled()) {
      log.debug("Fetching remote item: {}, path: {}", repository.getId(), path);
    }

    ResourceStoreRequest request = new ResourceStoreRequest(path);
    // Puts the routing manager's flag key, set to TRUE, into the request context, next to the
    // originating event attached on the following line.
    request.getRequestContext().put(Manager.ROUTING_REQUEST_NFS_FLAG_KEY, Boolean.TRUE);
    RequestContextHelper.attachEvent(request.getRequestContext(), event);
    // The returned item is only logged, because the call is made to bring the item into the
    // repository rather than to hand it back.
    StorageItem item = repository.retrieveItem(false, request);

    log.debug("Fetched item: {}", item);
    return item;
  }

  /**
   * Catches every exception. A missing item is logged at debug only; any other failure is logged
   * as a warning, with its stack trace only when trace logging is on.
   */
  private void doFetchItem(final ProxyRepository repository, final ContentEventMessage event) {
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
}
