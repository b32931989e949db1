/*
 * Stand-in for the host's recipe base: the recipe's type and format, and the route that answers a request for
 * a folder ("/", ".../") with a note that browsing is not served there.
 */
package org.sonatype.nexus.repository;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

public abstract class RecipeSupport
    extends ComponentSupport
    implements Recipe
{
  private final Type type;

  private final Format format;

  protected RecipeSupport(final Type type, final Format format) {
    this.type = type;
    this.format = format;
  }

  @Override
  public Format getFormat() {
    return format;
  }

  @Override
  public Type getType() {
    return type;
  }

  protected void addBrowseUnsupportedRoute(final Router.Builder builder) {
    builder.route(new Route.Builder()
        .matcher(LogicMatchers.and(new ActionMatcher("GET", "HEAD"),
            context -> context.getRequest().getPath().endsWith("/")))
        .handler(context -> HttpResponses.ok(new StringPayload(
            "Repository " + context.getRepository().getName() + " is not browsable here", "text/plain")))
        .create());
  }
}
