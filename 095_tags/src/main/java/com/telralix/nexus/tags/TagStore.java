package com.telralix.nexus.tags;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;

/**
 * The stored tags.
 */
public interface TagStore
{
  List<Tag> list();

  /**
   * A page of tags after the one the continuation token names (the first page for null).
   */
  Continuation<Tag> browse(int limit, @Nullable String continuationToken);

  /**
   * The tag with the name, null if there is none.
   */
  @Nullable
  Tag get(String name);

  List<Tag> getByIds(Set<Integer> ids);

  /**
   * Stores a new tag; its creation and update times are now unless it has them.
   */
  Tag create(Tag tag);

  /**
   * Stores the tag's attributes, updated now.
   */
  Tag update(Tag tag);

  void delete(Tag tag);

  /**
   * The tags created at least the given days ago, not updated for the given days, and whose whole name matches
   * the pattern; a criterion below 1 day or an empty pattern is left out.
   */
  Collection<Tag> getTagsForCleanup(
      @Nullable Integer firstCreatedDaysOld,
      @Nullable Integer lastUpdatedDaysOld,
      @Nullable Pattern nameRegex);
}
