package com.telralix.nexus.tags.datastore;

import com.telralix.nexus.tags.Tag;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.Expects;
import org.sonatype.nexus.datastore.api.SchemaTemplate;

/**
 * Data access object for component tags.
 */
@Expects(TagDAO.class)
@SchemaTemplate("format")
public interface ComponentTagDAO
    extends ContentDataAccess
{
  /**
   * Creates a new component tag
   * 
   * @param componentId The id of the component to which to attach the tag
   * @param tag The tag to apply to the component
   */
  void createComponentTag(@Param("componentId") int componentId, @Param("tag") final Tag tag, @Nullable @Param(
      "created") final OffsetDateTime created);

  /**
   * Creates a component tag for the specified tag and component, if one doesn't already exist. 
   * 
   * @param componentId The id of the component.
   * @param tag The tag to conditionally apply.
   */
  void maybeCreateComponentTag(@Param("componentId") final int componentId, @Param("tag") final Tag tag);

  /**
   * Reads the component tag specified by the component and tag.
   * 
   * @param componentId The component id for which the tag should be applied
   * @param tag The tag to be applied.
   */
  Optional<ComponentTag> read(
      @Param("componentId") int componentId, @Param("tag") final Tag tag);

  /**
   * Deletes a component tag.
   * 
   * @param componentId The component for which the tag should be deleted.
   * @param tag The tag reference.
   */
  void delete(@Param("componentId") int componentId, @Param("tag") final Tag tag);

  /**
   * Browses component tags
   * @param limit Collection size limit
   * @param continuationToken A continuation token.
   * @return The componentTag continuation
   */
  Continuation<ComponentTag> browseComponentTags(@Param("componentId") int componentId, @Param("limit") int limit,
      @Param("continuationToken") final @Nullable String continuationToken);

  /**
   * Finds the ids of components in the given repository that carry the given tag. The results are
   * component ids, not component-tag row ids, so they can be passed as the componentId argument of
   * the other methods here. The tag is passed as a whole object, and the repository id limits the
   * search to that one repository.
   */
  Collection<Integer> findTaggedComponentIdsForRepository(@Param("tag") final Tag tag, @Param("repositoryId") int repositoryId);
}
