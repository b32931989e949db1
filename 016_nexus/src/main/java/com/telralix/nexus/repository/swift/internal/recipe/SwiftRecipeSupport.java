/*
 * Holds the facet providers and request handlers shared by the Swift recipes, along with two
 * factories that make per-route handlers. Subclass constructors pass only the type and format up
 * to this class; injectDependencies fills the protected fields afterwards through method
 * injection, so those fields stay null until the container calls it. The recipes then read these
 * fields in apply and while building their routes. assetKindHandler and tokenExtractorHandler each
 * write request attributes for handlers later in a route's chain and then proceed.
 */
package com.telralix.nexus.repository.swift.internal.recipe;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.cleanup.SwiftBrowseNodeCleanupFacet;
import com.telralix.nexus.repository.swift.internal.facet.SwiftContentFacet;
import com.telralix.nexus.repository.swift.internal.facet.SwiftHostedFacet;
import com.telralix.nexus.repository.swift.internal.hosted.SwiftHostedHandler;
import com.telralix.nexus.repository.swift.internal.proxy.SwiftProxyComponentMaintenanceFacet;
import com.telralix.nexus.repository.swift.internal.security.SwiftSecurityFacet;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.search.SearchFacet;
import org.sonatype.nexus.repository.http.PartialFetchHandler;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.handlers.ConditionalRequestHandler;
import org.sonatype.nexus.repository.view.handlers.ContentHeadersHandler;
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler;
import org.sonatype.nexus.repository.view.handlers.HandlerContributor;
import org.sonatype.nexus.repository.view.handlers.IndexHtmlForwardHandler;
import org.sonatype.nexus.repository.view.handlers.LastDownloadedHandler;
import org.sonatype.nexus.repository.view.handlers.TimingHandler;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Support utility class for Swift recipes.
 */
public abstract class SwiftRecipeSupport
    extends RecipeSupport
{
  /**
   * The facet fields hold providers rather than instances, so a facet is obtained only when a
   * recipe calls get() in apply.
   */
  protected Provider<BrowseFacet> browseFacet;

  protected Provider<SwiftContentFacet> contentFacet;

  protected Provider<SwiftSecurityFacet> securityFacet;

  protected Provider<SwiftProxyComponentMaintenanceFacet> maintenanceFacet;

  protected Provider<SearchFacet> searchFacet;

  protected Provider<ConfigurableViewFacet> viewFacet;

  protected ExceptionHandler exceptionHandler;

  protected TimingHandler timingHandler;

  protected IndexHtmlForwardHandler indexHtmlForwardHandler;

  protected SecurityHandler securityHandler;

  protected PartialFetchHandler partialFetchHandler;

  protected ConditionalRequestHandler conditionalRequestHandler;

  protected ContentHeadersHandler contentHeadersHandler;

  protected LastDownloadedHandler lastDownloadedHandler;

  protected HandlerContributor handlerContributor;

  protected Provider<SwiftBrowseNodeCleanupFacet> browseNodeCleanupFacet;

  protected SwiftHostedHandler hostedHandler;

  protected Provider<SwiftHostedFacet> hostedFacet;

  protected SwiftRecipeSupport(final Type type, final Format format) {
    super(type, format);
  }

  /**
   * Runs after construction. Every parameter except the last two is checked with checkNotNull, so
   * a missing required bean fails here rather than when a recipe first uses the field.
   */
  @Inject
  public void injectDependencies(
      final Provider<BrowseFacet> browseFacet,
      final Provider<SwiftContentFacet> contentFacet,
      final Provider<SwiftSecurityFacet> securityFacet,
      final Provider<SearchFacet> searchFacet,
      final Provider<ConfigurableViewFacet> viewFacet,
      final ExceptionHandler exceptionHandler,
      final TimingHandler timingHandler,
      final IndexHtmlForwardHandler indexHtmlForwardHandler,
      final SecurityHandler securityHandler,
      final PartialFetchHandler partialFetchHandler,
      final ConditionalRequestHandler conditionalRequestHandler,
      final ContentHeadersHandler contentHeadersHandler,
      final LastDownloadedHandler lastDownloadedHandler,
      final HandlerContributor handlerContributor,
      final Provider<SwiftProxyComponentMaintenanceFacet> maintenanceFacet,
      final Provider<SwiftBrowseNodeCleanupFacet> browseNodeCleanupFacet,
      @Autowired(required = false) final SwiftHostedHandler hostedHandler,
      @Autowired(required = false) final Provider<SwiftHostedFacet> hostedFacet)
  {
    this.browseFacet = Preconditions.checkNotNull(browseFacet);
    this.contentFacet = Preconditions.checkNotNull(contentFacet);
    this.searchFacet = Preconditions.checkNotNull(searchFacet);
    this.securityFacet = Preconditions.checkNotNull(securityFacet);
    this.viewFacet = Preconditions.checkNotNull(viewFacet);
    this.exceptionHandler = Preconditions.checkNotNull(exceptionHandler);
    this.timingHandler = Preconditions.checkNotNull(timingHandler);
    this.indexHtmlForwardHandler = Preconditions.checkNotNull(indexHtmlForwardHandler);
    this.securityHandler = Preconditions.checkNotNull(securityHandler);
    this.partialFetchHandler = Preconditions.checkNotNull(partialFetchHandler);
    this.conditionalRequestHandler = Preconditions.checkNotNull(conditionalRequestHandler);
    this.contentHeadersHandler = Preconditions.checkNotNull(contentHeadersHandler);
    this.lastDownloadedHandler = Preconditions.checkNotNull(lastDownloadedHandler);
    this.handlerContributor = Preconditions.checkNotNull(handlerContributor);
    this.maintenanceFacet = Preconditions.checkNotNull(maintenanceFacet);
    this.browseNodeCleanupFacet = Preconditions.checkNotNull(browseNodeCleanupFacet);
    this.hostedHandler = hostedHandler;
    // The hostedFacet provider may be null.
    this.hostedFacet = hostedFacet;
  }

  /**
   * Returns a handler that captures value, stores it on the context attributes under the AssetKind
   * class key, and proceeds. A route built with AssetKind.IDENTIFIERS therefore exposes
   * IDENTIFIERS to every handler after this one in that route.
   */
  protected static Handler assetKindHandler(final AssetKind value) {
    return context -> {
      context.getAttributes().set(AssetKind.class, value);
      return context.proceed();
    };
  }

  /**
   * Copies the scope, name and version tokens captured by the route's TokenMatcher into plain
   * string attributes. Scope and name are lowercased and version is kept as given; for tokens
   * scope=Apple, name=Swift-Log and version=1.5.0-RC1, the attributes become apple, swift-log and
   * 1.5.0-RC1.
   */
  protected static Handler tokenExtractorHandler() {
    return context -> {
      TokenMatcher.State tokenMatcherState = context.getAttributes().get(TokenMatcher.State.class);
      // When no TokenMatcher state is present on the context, no attributes are set and the
      // request still proceeds.
      if (ObjectUtils.isNotEmpty(tokenMatcherState)) {
        String scope = tokenMatcherState.getTokens().get("scope");
        String name = tokenMatcherState.getTokens().get("name");
        String version = tokenMatcherState.getTokens().get("version");
        // A blank or missing token leaves its attribute unset rather than storing an empty or
        // whitespace-only string.
        if (StringUtils.isNotBlank(scope)) {
          context.getAttributes().set("scope", scope.toLowerCase());
        }
        if (StringUtils.isNotBlank(name)) {
          context.getAttributes().set("name", name.toLowerCase());
        }
        if (StringUtils.isNotBlank(version)) {
          context.getAttributes().set("version", version);
        }
      }
      // The request proceeds whether or not any tokens were found, so this handler never ends the
      // chain itself.
      return context.proceed();
    };
  }
}
