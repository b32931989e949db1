/*
 * Stand-in for the host's search REST API: the components the query parameters find, a page at a time (the
 * continuation token is the position of the page's first component), in their REST form (assets as the
 * components API gives them, with their attributes) with the search resource extensions' additions.
 */
package org.sonatype.nexus.repository.rest.internal.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.rest.AssetXOBuilder;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.SearchResourceExtension;
import org.sonatype.nexus.repository.rest.api.AssetXO;
import org.sonatype.nexus.repository.rest.api.ComponentXO;
import org.sonatype.nexus.repository.rest.api.ComponentXOFactory;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.search.SearchUtils;
import org.sonatype.nexus.rest.Page;
import org.sonatype.nexus.rest.Resource;
import org.springframework.stereotype.Component;

/**
 * Only component search is served here; the host's search API also has asset search and asset
 * download endpoints.
 */
@Component
@Path("/v1/search")
@Produces(MediaType.APPLICATION_JSON)
public class SearchResource
    implements Resource
{
  static final int PAGE_SIZE = 50;

  private final SearchService searchService;

  private final SearchUtils searchUtils;

  private final ComponentXOFactory componentXOFactory;

  private final List<SearchResourceExtension> extensions;

  private final RepositoryManager repositoryManager;

  public SearchResource(
      final SearchService searchService,
      final SearchUtils searchUtils,
      final ComponentXOFactory componentXOFactory,
      final List<SearchResourceExtension> extensions,
      final RepositoryManager repositoryManager)
  {
    this.searchService = searchService;
    this.searchUtils = searchUtils;
    this.componentXOFactory = componentXOFactory;
    this.extensions = extensions;
    this.repositoryManager = repositoryManager;
  }

  @GET
  public Page<ComponentXO> search(
      @QueryParam("continuationToken") final String continuationToken,
      @Context final UriInfo uriInfo)
  {
    List<ComponentSearchResult> hits = new ArrayList<>();
    searchService.browse(SearchRequest.builder().searchFilters(searchUtils.getSearchFilters(uriInfo)).build())
        .forEach(hits::add);
    int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    int to = Math.min(hits.size(), from + PAGE_SIZE);
    List<ComponentXO> items = new ArrayList<>();
    for (ComponentSearchResult hit : hits.subList(Math.min(from, to), to)) {
      items.add(toComponentXO(hit));
    }
    return new Page<>(items, to < hits.size() ? Integer.toString(to) : null);
  }

  private ComponentXO toComponentXO(final ComponentSearchResult hit) {
    ComponentXO componentXO = componentXOFactory.createComponentXO();
    componentXO.setId(hit.getId());
    componentXO.setRepository(hit.getRepositoryName());
    componentXO.setFormat(hit.getFormat());
    componentXO.setGroup(hit.getGroup());
    componentXO.setName(hit.getName());
    componentXO.setVersion(hit.getVersion());
    Repository repository = repositoryManager.get(hit.getRepositoryName());
    for (AssetSearchResult asset : hit.getAssets()) {
      AssetXO assetXO = repository.facet(ContentFacet.class).assets().path(asset.getPath()).find()
          .map(found -> AssetXOBuilder.fromEagerAsset(found, repository, Map.of())).orElseGet(AssetXO::new);
      assetXO.setAttributes(asset.getAttributes());
      assetXO.setPath(asset.getPath());
      assetXO.setRepository(hit.getRepositoryName());
      assetXO.setFormat(hit.getFormat());
      componentXO.getAssets().add(assetXO);
    }
    for (SearchResourceExtension extension : extensions) {
      componentXO = extension.updateComponentXO(componentXO, hit);
    }
    return componentXO;
  }
}
