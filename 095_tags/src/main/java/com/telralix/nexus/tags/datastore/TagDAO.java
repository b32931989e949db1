package com.telralix.nexus.tags.datastore;

import com.telralix.nexus.tags.Tag;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.ContentDataAccess;

public interface TagDAO
    extends ContentDataAccess
{
  /**
   * Browse all tags in the store.
   *
   * @return all found tags
   */
  Iterable<Tag> browse();

  /**
   * Browse the "page" of tags in the store that appear after given continuationToken with respect to given limit.
   *
   * @param limit             the limit (i.e. page size)
   * @param continuationToken the continuation token
   * @return a Continuation of tags
   */
  Continuation<Tag> browse(@Param("limit") int limit, @Param("continuationToken") @Nullable String continuationToken);

  /**
   * Browse all tags in the store which match the given optional search filters.
   *
   * @param nameRegex    the name to filter by; {@code null} means [all]
   * @param firstCreated the firstCreated timestamp to filter by; {@code null} means [all]
   * @param lastUpdated  the last updated timestamp to filter by; {@code null} means [all]
   * @return all tags that matches the given optional search filters
   */
  Iterable<Tag> query(
    @Param("nameRegex") @Nullable String nameRegex,
    @Param("firstCreated") @Nullable Integer firstCreated,
    @Param("lastUpdated") @Nullable Integer lastUpdated
  );

  /**
   * Create new tag.
   */
  void create(Tag tag);

  /**
   * Read tag by name.
   *
   * @return a present {@link Optional} containing the found tag, empty otherwise
   */
  Optional<Tag> read(final String name);

  /**
   * Update tag.
   *
   * @return true if updated, false otherwise
   */
  boolean update(final TagData tagData);

  /**
   * Delete tag.
   *
   * @param name the tag name
   * @return true if deleted, false otherwise
   */
  boolean delete(final String name);

  /**
   * Browse all tags in the store by ids.
   *
   * @return matching tags
   */
  Iterable<Tag> readByIds(@Param("ids") final Set<Integer> ids);
}
