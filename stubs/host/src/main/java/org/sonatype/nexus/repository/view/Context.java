/*
 * Stand-in for the host's view API: one request's passage through a repository, with its attributes and the
 * remaining handlers of the matched route. A member repository's context starts with its group's attributes.
 */
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.Repository;

public class Context
{
  private final Repository repository;

  private final Request request;

  private final AttributesMap attributes;

  private ListIterator<Handler> handlers;

  public Context(final Repository repository, final Request request) {
    this(repository, request, null);
  }

  public Context(final Repository repository, final Request request, @Nullable final Context parent) {
    this.repository = repository;
    this.request = request;
    this.attributes = new AttributesMap(parent != null ? new HashMap<>(parent.getAttributes().backing()) : new HashMap<>());
  }

  public Repository getRepository() {
    return repository;
  }

  public Request getRequest() {
    return request;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  @Nullable
  public <T> T getAttribute(final String key, final Class<T> type) {
    return attributes.get(key, type);
  }

  public void setAttribute(final String key, final Object value) {
    attributes.set(key, value);
  }

  void setHandlers(final List<Handler> handlers) {
    this.handlers = new ArrayList<>(handlers).listIterator();
  }

  /**
   * Runs the next handler of the chain.
   */
  public Response proceed() throws Exception {
    if (handlers == null || !handlers.hasNext()) {
      throw new IllegalStateException("End of handler chain for " + request);
    }
    return handlers.next().handle(this);
  }

  /**
   * Puts a handler next in the chain.
   */
  public void insertHandler(final Handler handler) {
    handlers.add(handler);
    handlers.previous();
  }

  /**
   * This context with the request's payload read into memory, so that it can be read more than once; the
   * remaining handlers and the attributes are this context's.
   */
  public Context replayable() throws java.io.IOException {
    Request.Builder copy = new Request.Builder().copy(request);
    request.getAttributes().backing().forEach(copy::attribute);
    Payload payload = request.getPayload();
    if (payload != null) {
      try (java.io.InputStream in = payload.openInputStream()) {
        copy.payload(new org.sonatype.nexus.repository.view.payloads.BytesPayload(in.readAllBytes(),
            payload.getContentType()));
      }
    }
    Context replayable = new Context(repository, copy.build(), this);
    replayable.handlers = handlers;
    return replayable;
  }
}
