/*
 * Shared base for the cargo group, hosted and proxy recipes. It holds the facet providers and
 * handler instances they combine, plus a helper that tags requests with an AssetKind. The fields
 * are filled by method injection in injectDependencies, which the container calls after the
 * constructor has finished. Subclasses can therefore use the fields in apply and configure, but
 * not in their own constructors, where the fields are still null.
 */
package com.telralix.nexus.repository.cargo.internal.recipe;

import com.telralix.nexus.repository.cargo.internal.AssetKind;
import com.telralix.nexus.repository.cargo.internal.facets.CargoContentFacet;
import com.telralix.nexus.repository.cargo.internal.facets.CargoSecurityFacet;
import com.telralix.nexus.repository.cargo.internal.hosted.CargoContentHandler;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.maintenance.SingleAssetMaintenanceFacet;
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

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class CargoRecipeSupport
    extends RecipeSupport
{
  /**
   * Facets are kept as providers, so each apply obtains its instance through get(). The handlers
   * below are held directly, and the same instance is reused in every route that lists it.
   */
  protected Provider<BrowseFacet> browseFacet;

  protected Provider<CargoContentFacet> contentFacet;

  protected Provider<CargoSecurityFacet> securityFacet;

  protected Provider<SingleAssetMaintenanceFacet> maintenanceFacet;

  protected Provider<SearchFacet> searchFacet;

  protected Provider<ConfigurableViewFacet> viewFacet;

  protected ExceptionHandler exceptionHandler;

  protected TimingHandler timingHandler;

  protected IndexHtmlForwardHandler indexHtmlForwardHandler;

  protected SecurityHandler securityHandler;

  protected PartialFetchHandler partialFetchHandler;

  /**
   * Of the three recipes shown, only hosted routes end in this handler.
   */
  protected CargoContentHandler contentHandler;

  protected ConditionalRequestHandler conditionalRequestHandler;

  protected ContentHeadersHandler contentHeadersHandler;

  protected LastDownloadedHandler lastDownloadedHandler;

  protected HandlerContributor handlerContributor;

  /**
   * The injector calls this after construction. Every argument goes through checkNotNull, so a
   * null fails here with a NullPointerException rather than later, when a route first runs.
   */
  @Inject
  public void injectDependencies(final Provider<BrowseFacet> browseFacet,
                                 final Provider<CargoContentFacet> contentFacet,
                                 final Provider<CargoSecurityFacet> securityFacet,
                                 final Provider<SingleAssetMaintenanceFacet> maintenanceFacet,
                                 final Provider<SearchFacet> searchFacet,
                                 final Provider<ConfigurableViewFacet> viewFacet,
                                 final ExceptionHandler exceptionHandler,
                                 final TimingHandler timingHandler,
                                 final IndexHtmlForwardHandler indexHtmlForwardHandler,
                                 final SecurityHandler securityHandler,
                                 final PartialFetchHandler partialFetchHandler,
                                 final CargoContentHandler contentHandler,
                                 final ConditionalRequestHandler conditionalRequestHandler,
                                 final ContentHeadersHandler contentHeadersHandler,
                                 final LastDownloadedHandler lastDownloadedHandler,
                                 final HandlerContributor handlerContributor)
  {

    // The order of these assignments does not matter, since nothing reads the fields until a
    // subclass's apply or configure runs.
    this.browseFacet = checkNotNull(browseFacet);
    this.contentFacet = checkNotNull(contentFacet);
    this.searchFacet = checkNotNull(searchFacet);
    this.securityFacet = checkNotNull(securityFacet);
    this.viewFacet = checkNotNull(viewFacet);
    this.exceptionHandler = checkNotNull(exceptionHandler);
    this.timingHandler = checkNotNull(timingHandler);
    this.indexHtmlForwardHandler = checkNotNull(indexHtmlForwardHandler);
    this.securityHandler = checkNotNull(securityHandler);
    this.partialFetchHandler = checkNotNull(partialFetchHandler);
    this.contentHandler = checkNotNull(contentHandler);
    this.conditionalRequestHandler = checkNotNull(conditionalRequestHandler);
    this.contentHeadersHandler = checkNotNull(contentHeadersHandler);
    this.lastDownloadedHandler = checkNotNull(lastDownloadedHandler);
    this.handlerContributor = checkNotNull(handlerContributor);
    this.maintenanceFacet = checkNotNull(maintenanceFacet);
  }

  /**
   * Only forwards the type and format, which the subclasses receive through qualified injection,
   * for example "hosted" or "proxy" with "cargo".
   */
  protected CargoRecipeSupport(final Type type, final Format format) {
    super(type, format);
  }

  // Stores the asset kind in the request attributes for the handlers further down the chain.
  protected static Handler assetKindHandler(final AssetKind value) {
    // Each call returns a new handler bound to the given kind. Because it sets the attribute
    // before calling proceed, only handlers later in the chain can read it. proceed passes the
    // request on and returns the next handler's response unchanged.
    return context -> {
      context.getAttributes().set(AssetKind.class, value);
      return context.proceed();
    };
  }
}
