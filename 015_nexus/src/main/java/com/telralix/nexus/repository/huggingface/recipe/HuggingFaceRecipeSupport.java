/*
 * Abstract base for Hugging Face recipes that holds the facets and view handlers a concrete recipe
 * wires into a repository. The container calls the inject method after construction to fill every
 * field, so a subclass may read these fields only after injection has run. Until then they are all
 * null. Facets are kept as Providers, so a subclass obtains an instance by calling get when it
 * configures a repository, while handlers are held as single shared instances.
 */
package com.telralix.nexus.repository.huggingface.recipe;

import com.telralix.nexus.repository.huggingface.datastore.HuggingFaceContentFacet;
import com.telralix.nexus.repository.huggingface.internal.security.HuggingFaceSecurityFacet;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.search.SearchFacet;
import org.sonatype.nexus.repository.http.PartialFetchHandler;
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.handlers.ConditionalRequestHandler;
import org.sonatype.nexus.repository.view.handlers.ContentHeadersHandler;
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler;
import org.sonatype.nexus.repository.view.handlers.HandlerContributor;
import org.sonatype.nexus.repository.view.handlers.IndexHtmlForwardHandler;
import org.sonatype.nexus.repository.view.handlers.LastDownloadedHandler;
import org.sonatype.nexus.repository.view.handlers.TimingHandler;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class HuggingFaceRecipeSupport
    extends RecipeSupport
{
  /**
   * Providers for the facets a subclass attaches to each repository it builds; each is set once in
   * inject and never reassigned here.
   */
  protected Provider<BrowseFacet> browseFacet;

  protected Provider<HuggingFaceContentFacet> contentFacet;

  protected Provider<SearchFacet> searchFacet;

  protected Provider<HuggingFaceSecurityFacet> securityFacet;

  protected Provider<ConfigurableViewFacet> viewFacet;

  /**
   * View handlers that a subclass chains into its routes; like the facets, they stay null until
   * inject has run.
   */
  protected ExceptionHandler exceptionHandler;

  protected TimingHandler timingHandler;

  protected IndexHtmlForwardHandler indexHtmlForwardHandler;

  protected SecurityHandler securityHandler;

  protected PartialFetchHandler partialFetchHandler;

  protected ConditionalRequestHandler conditionalRequestHandler;

  protected ContentHeadersHandler contentHeadersHandler;

  protected LastDownloadedHandler lastDownloadedHandler;

  protected HandlerContributor handlerContributor;

  protected RoutingRuleHandler routingHandler;

  /**
   * Passes the repository type (for example proxy or hosted) and the format straight to
   * RecipeSupport; none of the injected fields exist yet at this point.
   */
  protected HuggingFaceRecipeSupport(final Type type, final Format format) {
    super(type, format);
  }

  /**
   * Setter injection rather than constructor injection, so subclass constructors need only the
   * type and format. Each argument goes through checkNotNull, so a missing dependency fails here
   * with a NullPointerException instead of surfacing later when a route is built.
   */
  @Inject
  public void inject(
      final Provider<BrowseFacet> browseFacet,
      final Provider<HuggingFaceContentFacet> contentFacet,
      final Provider<SearchFacet> searchFacet,
      final Provider<HuggingFaceSecurityFacet> securityFacet,
      final Provider<ConfigurableViewFacet> viewFacet,
      final ConditionalRequestHandler conditionalRequestHandler,
      final ContentHeadersHandler contentHeadersHandler,
      final ExceptionHandler exceptionHandler,
      final IndexHtmlForwardHandler indexHtmlForwardHandler,
      final LastDownloadedHandler lastDownloadedHandler,
      final PartialFetchHandler partialFetchHandler,
      final SecurityHandler securityHandler,
      final TimingHandler timingHandler,
      final HandlerContributor handlerContributor,
      final RoutingRuleHandler routingHandler)
  {
    this.securityFacet = checkNotNull(securityFacet);
    this.viewFacet = checkNotNull(viewFacet);
    this.contentFacet = checkNotNull(contentFacet);
    this.searchFacet = checkNotNull(searchFacet);
    this.browseFacet = checkNotNull(browseFacet);
    this.conditionalRequestHandler = checkNotNull(conditionalRequestHandler);
    this.contentHeadersHandler = checkNotNull(contentHeadersHandler);
    this.exceptionHandler = checkNotNull(exceptionHandler);
    this.indexHtmlForwardHandler = checkNotNull(indexHtmlForwardHandler);
    this.lastDownloadedHandler = checkNotNull(lastDownloadedHandler);
    this.partialFetchHandler = checkNotNull(partialFetchHandler);
    this.securityHandler = checkNotNull(securityHandler);
    this.timingHandler = checkNotNull(timingHandler);
    this.handlerContributor = checkNotNull(handlerContributor);
    this.routingHandler = checkNotNull(routingHandler);
  }
}
