/*
 * Gathers the facets and request handlers that concrete Terraform recipes build into a repository.
 * It also supplies a handler that tags each request with its asset kind. The injector first builds
 * the object through the protected constructor and then calls injectDependencies, so every field
 * stays null until that injection has run. Subclasses must not read the fields before then. Facets
 * are held as providers so an instance can be obtained on demand, while handlers are held
 * directly. The asset kind handler must run ahead of any handler that reads the AssetKind
 * attribute, since it is what sets that attribute.
 */
package com.telralix.nexus.repository.terraform.internal.recipe;

import static com.google.common.base.Preconditions.checkNotNull;

import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformBrowseNodeCleanupFacet;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformSecurityFacet;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.maintenance.SingleAssetMaintenanceFacet;
import org.sonatype.nexus.repository.content.search.SearchFacet;
import org.sonatype.nexus.repository.http.PartialFetchHandler;
import org.sonatype.nexus.repository.proxy.ProxyHandler;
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

/**
 * Recipe support for terraform format.
 */
public abstract class TerraformRecipeSupport
    extends RecipeSupport
{

  /**
   * Facet providers are resolved with get() when a recipe needs the facet; the handler fields
   * below hold the injected instances as given.
   */
  protected Provider<BrowseFacet> browseFacet;
  protected Provider<TerraformContentFacet> contentFacet;
  protected Provider<TerraformSecurityFacet> securityFacet;
  protected Provider<SingleAssetMaintenanceFacet> maintenanceFacet;
  protected Provider<TerraformBrowseNodeCleanupFacet> browseNodeCleanupFacet;
  protected Provider<SearchFacet> searchFacet;
  protected Provider<ConfigurableViewFacet> viewFacet;
  protected ExceptionHandler exceptionHandler;
  protected TimingHandler timingHandler;
  protected IndexHtmlForwardHandler indexHtmlForwardHandler;
  protected SecurityHandler securityHandler;
  protected PartialFetchHandler partialFetchHandler;
  /**
   * The proxy handler is stored under the name contentHandler, and subclasses reach it by that
   * name.
   */
  protected ProxyHandler contentHandler;
  protected ConditionalRequestHandler conditionalRequestHandler;
  protected ContentHeadersHandler contentHeadersHandler;
  protected LastDownloadedHandler lastDownloadedHandler;
  protected HandlerContributor handlerContributor;

  /**
   * Terraform recipe support constructor
   * @param type - {@link Type}
   * @param format - {@link Format}
   */
  protected TerraformRecipeSupport(final Type type, final Format format) {
    // Records only type and format; the facet and handler fields are filled in later by
    // injectDependencies.
    super(type, format);
  }

  /**
   * Method injection runs after construction. Each checkNotNull throws NullPointerException on a
   * null argument, so a missing binding fails here instead of surfacing later as a null field.
   */
  @Inject
  public void injectDependencies(
      final Provider<BrowseFacet> browseFacet,
      final Provider<TerraformContentFacet> contentFacet,
      final Provider<TerraformSecurityFacet> securityFacet,
      final Provider<SingleAssetMaintenanceFacet> maintenanceFacet,
      final Provider<TerraformBrowseNodeCleanupFacet> browseNodeCleanupFacet,
      final Provider<SearchFacet> searchFacet,
      final Provider<ConfigurableViewFacet> viewFacet,
      final ExceptionHandler exceptionHandler,
      final TimingHandler timingHandler,
      final IndexHtmlForwardHandler indexHtmlForwardHandler,
      final SecurityHandler securityHandler,
      final PartialFetchHandler partialFetchHandler,
      final ProxyHandler contentHandler,
      final ConditionalRequestHandler conditionalRequestHandler,
      final ContentHeadersHandler contentHeadersHandler,
      final LastDownloadedHandler lastDownloadedHandler,
      final HandlerContributor handlerContributor) {
    this.browseFacet = checkNotNull(browseFacet);
    this.contentFacet = checkNotNull(contentFacet);
    this.searchFacet = checkNotNull(searchFacet);
    this.securityFacet = checkNotNull(securityFacet);
    this.browseNodeCleanupFacet = checkNotNull(browseNodeCleanupFacet);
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
   * Ensures correct {@link AssetKind} value in the context attributes
   */
  protected static Handler assetKindHandler(final AssetKind value) {
    // The lambda captures only the given value, so one handler instance serves any number of
    // requests; the local copy lets the kind change per request without altering the capture.
    return context -> {
      AssetKind assetKind = value;

      // Module package routes also match the versions listing. For a path ending in /versions,
      // such as /modules/acme/net/aws/versions, the kind becomes MODULE_VERSIONS. A null path or
      // any other ending keeps MODULE_PACKAGE, and all other kinds pass through unchanged.
      if (assetKind == AssetKind.MODULE_PACKAGE) {
        String path = context.getRequest().getPath();
        if (path != null && path.endsWith("/versions")) {
          assetKind = AssetKind.MODULE_VERSIONS;
        }
      }

      // Stored under the AssetKind class key, replacing any earlier value; proceed then hands the
      // request to the next handler and returns its response.
      context.getAttributes().set(AssetKind.class, assetKind);
      return context.proceed();
    };
  }
}
