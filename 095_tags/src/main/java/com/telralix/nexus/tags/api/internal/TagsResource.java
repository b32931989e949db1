/*
 * Serves the tag REST endpoints under /v1/tags, which list, read, create, replace and delete tags,
 * and associate or disassociate a tag with the components found by a search. Each endpoint
 * delegates to TagService and turns any returned Tag into a TagXO through fromTag. Associate and
 * disassociate both call searchComponents first. It rejects a request with no query parameters,
 * waits for the search service to go calm when blocking is set, and drops the wait parameter
 * before browsing. Listing returns a continuation token only while more tags remain.
 */
package com.telralix.nexus.tags.api.internal;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.api.BaseTagXO;
import com.telralix.nexus.tags.api.TagXO;
import com.telralix.nexus.tags.service.TagService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.query.PageResult;
import org.sonatype.nexus.repository.rest.NoQueryParamException;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.search.SearchUtils;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.sonatype.nexus.rest.Page;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.SimpleApiResponse;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * The edition condition limits this bean to the editions flagged true here.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
@Path(TagsResource.RESOURCE_URI)
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class TagsResource
    extends ComponentSupport
    implements Resource, TagsResourceDoc
{
  public static final String RESOURCE_URI = "/v1/tags";

  /**
   * Resolved under RESOURCE_URI, so association requests go to /v1/tags/associate/{tagName}.
   */
  public static final String ASSOCIATE_URI = "/associate/{tagName}";

  /**
   * Serves both as the blocking flag's query parameter and as the property removed from the search
   * filters.
   */
  private static final String WAIT = "wait";

  /**
   * TagsResourceDoc also uses this constant as its documented parameter name, which keeps the docs
   * in step with the path parameter.
   */
  static final String TAG_NAME = "tagName";

  static final String ASSOCIATION_SUCCESSFUL = "Association successful";

  static final String DISASSOCIATION_SUCCESSFUL = "Disassociation successful";

  /**
   * Key of the count in the association response's data map.
   */
  static final String COMPONENTS_ASSOCIATED = "components associated";

  static final String COMPONENTS_DISASSOCIATED = "components disassociated";

  private final TagService tagService;

  private final SearchService searchService;

  private final SearchUtils searchUtils;

  @Inject
  public TagsResource(final TagService tagService, final SearchService searchService, final SearchUtils searchUtils) {
    // checkNotNull makes a missing dependency fail at construction rather than on the first
    // request.
    this.tagService = checkNotNull(tagService);
    this.searchService = checkNotNull(searchService);
    this.searchUtils = checkNotNull(searchUtils);
  }

  @Override
  @GET
  @RequiresPermissions("nexus:tags:read")
  public Page<TagXO> getTags(@QueryParam("continuationToken") final String continuationToken) {

    PageResult<Tag> tagResult = tagService.browse(continuationToken);
    List<TagXO> tags = tagResult.getResults().stream().map(this::fromTag).collect(Collectors.toList());

    String newContinuationToken = null;
    // A token is issued only when the total exceeds the page just read. For example, a total of
    // 250 with 100 results yields a token, while a total of 40 with 40 results leaves it null to
    // mark the last page.
    if (tagResult.getTotal() > tagResult.getResults().size()) {
      newContinuationToken = tagService.getContinuationToken(tagResult);
    }
    return new Page<>(tags, newContinuationToken);
  }

  @Override
  @GET
  @Path("/{name}")
  @RequiresPermissions("nexus:tags:read")
  public TagXO get(@PathParam("name") final String name) {
    // The docs declare a 404 for a tag that does not exist.
    return fromTag(tagService.require(name));
  }

  @Override
  @POST
  @RequiresAuthentication
  @RequiresPermissions("nexus:tags:create")
  public TagXO create(@NotNull @Valid final TagXO tagXO) {

    // Only name and attributes are taken from the body, so both timestamps come from the stored
    // tag.
    return fromTag(tagService.create(tagXO.getName(), tagXO.getAttributes()));
  }

  @Override
  @POST
  @RequiresAuthentication
  @RequiresPermissions("nexus:tags:associate")
  @Path(ASSOCIATE_URI)
  public Response associate(
      @PathParam(TAG_NAME) final String tagName,
      @Context final UriInfo uriInfo,
      @DefaultValue("true") @QueryParam(WAIT) final boolean blocking)
  {
    // The search runs before TagService is called, so a request without query parameters fails
    // with NoQueryParamException and leaves the tags untouched.
    Iterable<ComponentSearchResult> components = searchComponents(uriInfo, blocking);

    // The reported count is the size of the collection the service returns, not the number of
    // search hits.
    int associations = tagService.associate(tagName, components).size();

    return SimpleApiResponse.ok(ASSOCIATION_SUCCESSFUL, ImmutableMap.of(COMPONENTS_ASSOCIATED, associations));
  }

  private void waitIfEnabled(final boolean blocking) {
    // Since wait defaults to true, callers must pass wait=false to skip the pause.
    if (blocking) {
      log.debug("waiting for a calm period before searching");
      searchService.waitForCalm();
    }
  }

  @Override
  @DELETE
  @RequiresAuthentication
  @RequiresPermissions("nexus:tags:disassociate")
  @Path(ASSOCIATE_URI)
  public Response disassociate(
      @PathParam(TAG_NAME) final String tagName,
      @Context final UriInfo uriInfo,
      @DefaultValue("true") @QueryParam(WAIT) final boolean blocking)
  {
    Iterable<ComponentSearchResult> components = searchComponents(uriInfo, blocking);

    // Same flow as associate, but the count comes from the collection disassociate returns.
    int disassociations = tagService.disassociate(tagName, components).size();

    return SimpleApiResponse
        .ok(DISASSOCIATION_SUCCESSFUL, ImmutableMap.of(COMPONENTS_DISASSOCIATED, disassociations));
  }

  @Override
  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:tags:update")
  @Path("/{name}")
  public TagXO replace(
      @PathParam("name") final String name,
      @NotNull @Valid final BaseTagXO tagURI)
  {
    // The tag is chosen by the path name, and only the attributes are read from the body.
    return fromTag(tagService.update(name, tagURI.getAttributes()));
  }

  @Override
  @DELETE
  @RequiresAuthentication
  @RequiresPermissions("nexus:tags:delete")
  @Path("/{name}")
  public void delete(@PathParam("name") final String name) {
    // A void JAX-RS method answers 204 No Content, as the docs state.
    tagService.delete(name);
  }

  private TagXO fromTag(final Tag tag) {
    TagXO tagXO = new TagXO();
    tagXO.setName(tag.name());
    // Passes the backing map of the tag's attributes instead of the attributes wrapper.
    tagXO.setAttributes(tag.attributes().backing());
    // Timestamps are converted with toDate so the transfer object carries java.util.Date values.
    tagXO.setFirstCreated(tag.firstCreated().toDate());
    tagXO.setLastUpdated(tag.lastUpdated().toDate());
    return tagXO;
  }

  /**
   * Returns the {@linkplain ComponentSearchResult components} matching the query defined by the {@link UriInfo}.
   *
   * @throws NoQueryParamException if no query parameter was specified
   */
  private Iterable<ComponentSearchResult> searchComponents(final UriInfo uriInfo, final boolean blocking) {
    // This check counts every raw query parameter, including wait.
    if (uriInfo.getQueryParameters().isEmpty()) {
      throw new NoQueryParamException();
    }

    // The wait comes before the filters are built and the search is run, so the search covers the
    // indexing finished by then.
    waitIfEnabled(blocking);

    // The wait flag is removed so it never becomes a search criterion.
    List<SearchFilter> filters = searchUtils.getSearchFilters(uriInfo)
        .stream()
        .filter(sf -> !WAIT.equals(sf.getProperty()))
        .toList();

    SearchRequest request = SearchRequest.builder()
        .searchFilters(filters)
        .build();

    return searchService.browse(request);
  }
}
