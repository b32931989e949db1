/*
 * Stand-in for the host's view API: the routes of a repository, tried in order; a request no route takes goes
 * to the default handlers.
 */
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;

public class Router
{
  private final List<Route> routes;

  private final List<Handler> defaultHandlers;

  public Router(final List<Route> routes, final List<Handler> defaultHandlers) {
    this.routes = List.copyOf(routes);
    this.defaultHandlers = List.copyOf(defaultHandlers);
  }

  public Response dispatch(final Context context) throws Exception {
    for (Route route : routes) {
      if (route.getMatcher().matches(context)) {
        context.setHandlers(route.getHandlers());
        return context.proceed();
      }
    }
    context.setHandlers(defaultHandlers);
    return context.proceed();
  }

  public static class Builder
  {
    private final List<Route> routes = new ArrayList<>();

    private final List<Handler> defaultHandlers = new ArrayList<>();

    public Builder route(final Route route) {
      routes.add(route);
      return this;
    }

    public Builder defaultHandlers(final Handler... handlers) {
      defaultHandlers.clear();
      defaultHandlers.addAll(List.of(handlers));
      return this;
    }

    public Router create() {
      return new Router(routes, defaultHandlers);
    }
  }
}
