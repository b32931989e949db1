/*
 * Stand-in for the host's view API: a matcher and the handlers of the requests it takes.
 */
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkState;

public class Route
{
  private final Matcher matcher;

  private final List<Handler> handlers;

  public Route(final Matcher matcher, final List<Handler> handlers) {
    this.matcher = matcher;
    this.handlers = List.copyOf(handlers);
  }

  public Matcher getMatcher() {
    return matcher;
  }

  public List<Handler> getHandlers() {
    return handlers;
  }

  public static class Builder
  {
    private Matcher matcher;

    private final List<Handler> handlers = new ArrayList<>();

    public Builder matcher(final Matcher matcher) {
      this.matcher = matcher;
      return this;
    }

    public Builder handler(final Handler handler) {
      handlers.add(handler);
      return this;
    }

    public Route create() {
      checkState(matcher != null, "Missing matcher");
      checkState(!handlers.isEmpty(), "Missing handlers");
      return new Route(matcher, handlers);
    }
  }
}
