/*
 * Adds a staleness check for merged group content that compares its last-modified time with the
 * members' responses. The group manifest handler calls isStale with the content stored in the
 * group and the responses it just fetched from each member. The content counts as stale when it
 * has no last-modified value, when the inherited cache check says so, or when any member has newer
 * content.
 */
package com.telralix.nexus.repository.cargo.internal.group;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.RepositoryCacheInvalidationService;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.group.GroupFacetImpl;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Facet.Exposed
@Component
@Scope(SCOPE_PROTOTYPE)
public class CargoGroupFacet
    extends GroupFacetImpl
{
  /**
   * Passes all dependencies to GroupFacetImpl. The group type is the bean qualified "group".
   */
  @Inject
  public CargoGroupFacet(
      final RepositoryManager repositoryManager,
      final ConstraintViolationFactory constraintViolationFactory,
      @Qualifier("group") final Type groupType,
      final RepositoryCacheInvalidationService repositoryCacheInvalidationService)
  {
    super(repositoryManager, constraintViolationFactory, groupType, repositoryCacheInvalidationService);
  }

  /**
   * When the stored content has no last_modified attribute, it is stale at once, and the inherited
   * check is never called. Otherwise only OK member responses with a payload are compared. A
   * member is newer if its last_modified is missing or later than the stored one. For example,
   * stored 10:00 and a member at 10:05 gives stale, while a member at 09:55 does not. findFirst
   * stops at the first newer member, so the trace is logged at most once.
   */
  public boolean isStale(final Content content, final Map<Repository, Response> responses) {
    DateTime contentLastModified = extractLastModified(content);
    boolean stale = contentLastModified == null || isStale(content);
    if (!stale) {
      Optional<Content> staleMemberContent = responses.values().stream()
          .filter(response -> response.getStatus().getCode()
              == HttpStatus.OK)
          .map(Response::getPayload)
          .filter(Objects::nonNull)
          .map(Content.class::cast)
          .filter(responseContent -> {
            DateTime memberLastModified = responseContent.getAttributes()
                .get("last_modified", DateTime.class);
            return memberLastModified == null || memberLastModified.isAfter(contentLastModified);
          })
          .peek(responseContent -> {
            Asset asset = content.getAttributes().get(Asset.class);
            log.trace("Found stale content while fetching {}", asset != null ? asset.path() : "an asset");
          }).findFirst();
      stale = staleMemberContent.isPresent();
    }
    return stale;
  }

  /**
   * Returns null for null content or when the attribute is absent, which isStale treats as stale.
   */
  private DateTime extractLastModified(final Content content) {
    DateTime lastModified = null;
    if (content != null && content.getAttributes().contains("last_modified")) {
      lastModified = content.getAttributes().get("last_modified", DateTime.class);
    }
    return lastModified;
  }
}
