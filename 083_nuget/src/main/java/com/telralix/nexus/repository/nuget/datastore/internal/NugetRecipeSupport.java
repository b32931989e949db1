/*
 * Shared base for NuGet recipes. Spring builds the subclass with its type and format, then calls
 * injectDependencies to fill the facet providers and handlers. After that, a subclass's configure
 * can add routes whose matchers come from withAllowedMethods and whose chains start with
 * addStandardHandlers. Every injected field is null until that call, so nothing in a constructor
 * may use them.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.NugetSecurityFacet;
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers;
import com.telralix.nexus.repository.nuget.v3.AssetKind;

import jakarta.inject.Provider;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.search.SearchFacet;
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.handlers.ConditionalRequestHandler;
import org.sonatype.nexus.repository.view.handlers.ContentHeadersHandler;
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler;
import org.sonatype.nexus.repository.view.handlers.HandlerContributor;
import org.sonatype.nexus.repository.view.handlers.LastDownloadedHandler;
import org.sonatype.nexus.repository.view.handlers.TimingHandler;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the NuGet recipes: the facets and handlers every NuGet repository has, and the standard chain of a
 * route. Fields are filled by the autowired method below, after construction.
 */
public abstract class NugetRecipeSupport
    extends RecipeSupport
{
  /**
   * Facets are held as providers and obtained through get() when a repository needs them, while
   * the handlers below are held as single instances.
   */
  protected Provider<NugetContentFacet> contentFacet;

  protected Provider<NugetContentMaintenanceFacet> componentMaintenance;

  protected Provider<SearchFacet> searchFacet;

  protected Provider<NugetSecurityFacet> securityFacet;

  protected Provider<BrowseFacet> browseFacet;

  protected Provider<ConfigurableViewFacet> viewFacet;

  /**
   * The handlers are kept as given; lastDownloadedHandler is stored here but is not placed in the
   * standard chain.
   */
  protected TimingHandler timingHandler;

  protected ExceptionHandler exceptionHandler;

  protected HandlerContributor handlerContributor;

  protected SecurityHandler securityHandler;

  protected RoutingRuleHandler routingHandler;

  protected ConditionalRequestHandler conditionalRequestHandler;

  protected ContentHeadersHandler contentHeadersHandler;

  protected LastDownloadedHandler lastDownloadedHandler;

  /**
   * Finds a request of the V2 API (deprecated) by tagging it with the V2 feed kind.
   */
  protected final Handler evaluateDeprecatedRequestHandler = NugetSimpleHandlers.assetKindHandler(AssetKind.FEED);

  /**
   * Counts OData requests where an analytics handler is installed; this server has none, so it stays null.
   */
  @Nullable
  protected Handler analyticsOdataRequestsAnalyticsHandler;

  /**
   * Only records type and format; the injected fields are still unset at this point.
   */
  protected NugetRecipeSupport(final Type type, final Format format) {
    super(type, format);
  }

  @Autowired
  public void injectDependencies(
      final Provider<NugetContentFacet> contentFacet,
      final Provider<NugetContentMaintenanceFacet> componentMaintenance,
      final Provider<SearchFacet> searchFacet,
      final Provider<NugetSecurityFacet> securityFacet,
      final Provider<BrowseFacet> browseFacet,
      final Provider<ConfigurableViewFacet> viewFacet,
      final TimingHandler timingHandler,
      final ExceptionHandler exceptionHandler,
      final HandlerContributor handlerContributor,
      final SecurityHandler securityHandler,
      final RoutingRuleHandler routingHandler,
      final ConditionalRequestHandler conditionalRequestHandler,
      final ContentHeadersHandler contentHeadersHandler,
      final LastDownloadedHandler lastDownloadedHandler)
  {
    this.contentFacet = contentFacet;
    this.componentMaintenance = componentMaintenance;
    this.searchFacet = searchFacet;
    this.securityFacet = securityFacet;
    this.browseFacet = browseFacet;
    this.viewFacet = viewFacet;
    this.timingHandler = timingHandler;
    this.exceptionHandler = exceptionHandler;
    this.handlerContributor = handlerContributor;
    this.securityHandler = securityHandler;
    this.routingHandler = routingHandler;
    this.conditionalRequestHandler = conditionalRequestHandler;
    this.contentHeadersHandler = contentHeadersHandler;
    this.lastDownloadedHandler = lastDownloadedHandler;
  }

  /**
   * The matcher, for requests of the methods only.
   */
  protected Matcher withAllowedMethods(final Matcher matcher, final String... methods) {
    // Both matchers must pass, with the method check first; for example, withAllowedMethods(m,
    // "GET", "HEAD") rejects a PUT even when m would match its path.
    return LogicMatchers.and(new ActionMatcher(methods), matcher);
  }

  /**
   * Timing, errors as responses, the permission check, routing rules, contributed handlers, conditional
   * requests and content headers.
   */
  protected Route.Builder addStandardHandlers(final Route.Builder builder) {
    // Handlers run in the order added, each wrapping the ones after it. Timing therefore covers
    // the whole request, failures of later handlers are turned into responses, and the permission
    // check runs before routing rules, contributed handlers and content handling.
    return builder
        .handler(timingHandler)
        .handler(exceptionHandler)
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler);
  }

  /**
   * Each recipe implements this to set up routes on the given view facet and return the facet to
   * attach.
   */
  protected abstract Facet configure(ConfigurableViewFacet facet);
}
