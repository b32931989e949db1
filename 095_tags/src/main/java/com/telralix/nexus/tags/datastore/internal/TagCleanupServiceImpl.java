/*
 * Removes tags chosen by a cleanup task's age and name criteria, first deleting or untagging each
 * component that carries the tag. cleanup asks the TagStore for candidates, cleanComponentsForTag
 * browses search hits filtered on the tag name, and cleanComponent uses shouldDeleteComponent to
 * choose between deletion through the repository's content facets and disassociation through
 * TagService. Cancellation is checked before each component and before each tag delete, so a
 * cancelled run leaves the current tag stored.
 */
package com.telralix.nexus.tags.datastore.internal;

import com.google.common.base.Strings;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.service.TagCleanupService;
import com.telralix.nexus.tags.service.TagService;
import com.telralix.nexus.tags.tasks.TagCleanupTaskConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.Set;

import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.maintenance.ContentMaintenanceFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.security.RepositorySelector;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.emptySet;
import static org.sonatype.nexus.common.entity.EntityHelper.id;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

@Singleton
@Component
@ConditionalOnEdition(pro = true, cloud = true)
public class TagCleanupServiceImpl
    extends StateGuardLifecycleSupport
    implements TagCleanupService
{
  private final TagStore tagStore;

  private final RepositoryManager repositoryManager;

  private final SearchService searchService;

  private final TagService tagService;

  @Inject
  public TagCleanupServiceImpl(
      final TagStore tagStore,
      final RepositoryManager repositoryManager,
      final SearchService searchService,
      final TagService tagService)
  {
    this.tagStore = checkNotNull(tagStore);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.searchService = checkNotNull(searchService);
    this.tagService = checkNotNull(tagService);
  }

  @Override
  public void cleanup(final TagCleanupTaskConfiguration configuration) {
    // Tags come back already filtered by the task's creation age, last-update age and name regex;
    // nothing here filters them further.
    Collection<Tag> results = tagStore.getTagsForCleanup(
        configuration.getFirstCreatedDaysOld(),
        configuration.getLastUpdatedDaysOld(),
        configuration.getNameRegex());

    for (Tag tag : results) {
      log.info(TASK_LOG_ONLY, "Delete tag '{}' ", tag.name());
      cleanComponentsForTag(configuration, tag);
      // Checked after the components are processed but before the delete, so a cancelled run keeps
      // the tag even though some of its components may already be gone.
      CancelableHelper.checkCancellation();
      tagStore.delete(tag);
    }
  }

  private Repository getRepository(final ComponentSearchResult hit) {
    return repositoryManager.get(hit.getRepositoryName());
  }

  private void cleanComponentsForTag(final TagCleanupTaskConfiguration configuration, final Tag tag)
  {
    // Authorization is disabled so the browse is not limited by the caller's permissions and can
    // reach tagged components in any repository.
    SearchRequest request = SearchRequest.builder()
        .searchFilter("tags", tag.name())
        .disableAuthorization()
        .build();

    for (ComponentSearchResult hit : searchService.browse(request)) {
      cleanComponent(configuration, tag, hit);
    }
  }

  private void cleanComponent(
      final TagCleanupTaskConfiguration configuration,
      final Tag tag,
      final ComponentSearchResult hit)
  {
    // Checked per hit so that cancellation takes effect inside a tag with many components.
    CancelableHelper.checkCancellation();

    final Repository repository = getRepository(hit);

    if (shouldDeleteComponent(configuration, repository)) {
      log.info(TASK_LOG_ONLY, "Deleting component with id '{}'", hit.getId());

      // An empty set means either find missed the id or the maintenance facet reported nothing
      // deleted; both cases are logged as a missing component.
      if (deleteComponent(repository, hit).isEmpty()) {
        log.warn("Failed to find component '{}' during deletion of tag '{}'", hit.getId(), tag.name());
      }
    }
    else if (tagService.disassociateById(tag, repository, id(hit.getId())).isEmpty()) {
      log.warn("Component '{}' not found during disassociation of tag '{}'", hit.getId(), tag.name());
    }
  }

  private boolean shouldDeleteComponent(
      final TagCleanupTaskConfiguration configuration,
      final Repository repository)
  {
    // With deletion turned off, every hit is only disassociated from the tag.
    if (!configuration.getDeleteAssociatedComponents()) {
      return false;
    }

    // A null or empty restriction falls through to the final true, allowing deletion in every
    // repository.
    String restrictByRepository = configuration.getRestrictComponentDelete();
    if (!Strings.isNullOrEmpty(restrictByRepository)) {
      RepositorySelector repositorySelector = RepositorySelector.fromSelector(restrictByRepository);
      // Both checks use substring containment: a selector format of "maven" also matches a
      // repository whose format value is "maven2", and a name fragment matches any repository name
      // containing it.
      boolean matchesFormat = repository.getFormat().getValue().contains(repositorySelector.getFormat()) ||
          repositorySelector.isAllFormats();
      boolean matchesRepositoryName =
          repository.getName().contains(repositorySelector.getName()) || repositorySelector.isAllRepositories();
      if (matchesFormat && matchesRepositoryName) {
        return true;
      }
      else {
        return false;
      }
    }

    return true;
  }

  /**
   * Looks the hit up by entity id in the content facet and deletes it through the maintenance
   * facet, returning that facet's set, or an empty set when no component has the id.
   */
  private Set<String> deleteComponent(final Repository repository, final ComponentSearchResult hit) {
    return repository.facet(ContentFacet.class)
        .components()
        .find(id(hit.getId()))
        .map(c -> repository.facet(ContentMaintenanceFacet.class).deleteComponent(c))
        .orElse(emptySet());
  }
}
