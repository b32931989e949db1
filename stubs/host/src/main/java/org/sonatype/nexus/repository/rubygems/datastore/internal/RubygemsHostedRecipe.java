/*
 * Stand-in for the host's RubyGems format: the RubyGems hosted recipe. A gem is stored with PUT at
 * /gems/<name>-<version>.gem and served back with GET; the repository keeps no RubyGems index.
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal;

import java.util.regex.Pattern;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(RubygemsHostedRecipe.NAME)
public class RubygemsHostedRecipe
    extends RecipeSupport
{
  public static final String FORMAT = "rubygems";

  public static final String NAME = "rubygems-hosted";

  private static final Pattern GEM_PATH = Pattern.compile("/gems/[^/]+\\.gem");

  private final ObjectProvider<RubygemsSecurityFacet> securityFacet;

  private final ObjectProvider<ConfigurableViewFacet> viewFacet;

  private final ObjectProvider<RubygemsContentFacetImpl> contentFacet;

  private final SecurityHandler securityHandler;

  private final ExceptionHandler exceptionHandler;

  public RubygemsHostedRecipe(
      @Qualifier(HostedType.NAME) final Type type,
      final ObjectProvider<RubygemsSecurityFacet> securityFacet,
      final ObjectProvider<ConfigurableViewFacet> viewFacet,
      final ObjectProvider<RubygemsContentFacetImpl> contentFacet,
      final SecurityHandler securityHandler,
      final ExceptionHandler exceptionHandler)
  {
    super(type, new Format(FORMAT));
    this.securityFacet = securityFacet;
    this.viewFacet = viewFacet;
    this.contentFacet = contentFacet;
    this.securityHandler = securityHandler;
    this.exceptionHandler = exceptionHandler;
  }

  @Override
  public void apply(final Repository repository) throws Exception {
    repository.attach(securityFacet.getObject());
    ConfigurableViewFacet view = viewFacet.getObject();
    Matcher gem = context -> GEM_PATH.matcher(context.getRequest().getPath()).matches();
    // Only GET, HEAD and PUT on a /gems/ path are routed here, and any other request gets the
    // not-found default. The host's RubyGems hosted repository also takes uploads from gem push,
    // which sends a POST to /api/v1/gems.
    view.configure(new Router.Builder()
        .route(route(LogicMatchers.and(new ActionMatcher("GET", "HEAD"), gem), RubygemsHostedRecipe::download))
        .route(route(LogicMatchers.and(new ActionMatcher("PUT"), gem), RubygemsHostedRecipe::upload))
        .defaultHandlers(HttpHandlers.notFound())
        .create());
    repository.attach(view);
    repository.attach(contentFacet.getObject());
  }

  private Route route(final Matcher matcher, final Handler handler) {
    return new Route.Builder().matcher(matcher).handler(securityHandler).handler(exceptionHandler).handler(handler)
        .create();
  }

  private static Response download(final Context context) {
    return context.getRepository().facet(RubygemsContentFacetImpl.class).get(context.getRequest().getPath())
        .map(HttpResponses::ok).orElseGet(HttpResponses::notFound);
  }

  private static Response upload(final Context context) {
    context.getRepository().facet(RubygemsContentFacetImpl.class)
        .putGem(context.getRequest().getPath(), context.getRequest().getPayload());
    return HttpResponses.created();
  }

  /**
   * A request needs the view permission of the repository for its action.
   */
  @Component
  @Scope("prototype")
  public static class RubygemsSecurityFacet
      extends SecurityFacetSupport
  {
    public RubygemsSecurityFacet(
        @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
        final ContentPermissionChecker contentPermissionChecker)
    {
      super(new RepositoryFormatSecurityContributor(new Format(FORMAT)), variableResolverAdapter,
          contentPermissionChecker);
    }
  }
}
