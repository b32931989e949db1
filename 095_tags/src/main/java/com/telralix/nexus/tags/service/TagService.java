package com.telralix.nexus.tags.service;

import com.telralix.nexus.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.query.PageResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;

/**
 * Provides utility methods for working with {@link Tag}.
 */
public interface TagService
{
  /**
   * Get a collection of all tags.
   */
  Iterable<Tag> list();

  /**
   * Get a page of tags, starting at the given continuation token.
   */
  PageResult<Tag> browse(String token);

  /**
   * Get next continuationToken from the api for paging purposes
   */
  String getContinuationToken(PageResult<Tag> tags);

  /**
   * Get one tag.
   *
   * @returns {@code null} if tag is not found.
   */
  @Nullable
  Tag get(String name);

  /**
   * Get a list of tags.
   */
  List<Tag> get(Set<String> names);

  /**
   * Get one tag.
   *
   * @throws TagNotFoundException If the tag is not found.
   */
  @NotNull
  Tag require(String name);
  
  /**
   * Create a new tag.
   */
  Tag create(String name, Map<String, Object> attributes);

  /**
   * Update an existing tag.
   */
  Tag update(String name, Map<String, Object> attributes);

  /**
   * Delete a tag.
   */
  void delete(String name);

  /**
   * Associates the given tag to the list of components found through a search results
   */
  List<Map<String, String>> associate(String name, Iterable<ComponentSearchResult> searchResults);

  /**
   * Associates the given tag to the component with the given id in a repository
   */
  List<Map<String, String>> associateById(String name, Repository repository, EntityId componentId);

  /**
   * No-op if already associated, will only associate if the tag exists
   */
  List<Map<String, String>> maybeAssociateById(String name, Repository repository, EntityId componentId);

  /**
   * Dissociate the tag from a list of components found through a search results
   */
  List<Map<String, String>> disassociate(String name, Iterable<ComponentSearchResult> searchResults);

  /**
   * Dissociate the tag from the component with the given id in the specified repository
   */
  List<Map<String, String>> disassociateById(String name, Repository repository, EntityId componentId);

  /**
   * Dissociate the tag from the component with the given id in the specified repository
   */
  List<Map<String, String>> disassociateById(Tag tag, Repository repository, EntityId componentId);

  /**
   * Start tag service
   */
  void start() throws Exception;

  /**
   * Stop tag service
   */
  void stop() throws Exception;
}
