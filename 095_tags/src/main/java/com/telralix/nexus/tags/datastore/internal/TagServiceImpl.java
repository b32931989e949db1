/*
 * Manages tags over the TagStore and over the component tag store of each repository. Tag-level
 * calls validate their input, resolve the tag with require, which throws TagNotFoundException for
 * unknown names, and pass it to the TagStore. Component-level calls resolve the tag once and find
 * each component through its repository's ContentFacet. They then act through the store that
 * componentTagStoreManager gives for that repository and return one describe map for each
 * component touched. Bulk associate and disassociate fail with ComponentsNotFoundException only
 * when no search hit matched a component.
 */
package com.telralix.nexus.tags.datastore.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;
import com.telralix.nexus.tags.datastore.TagData;
import com.telralix.nexus.tags.service.ComponentsNotFoundException;
import com.telralix.nexus.tags.service.TagAlreadyExistsException;
import com.telralix.nexus.tags.service.TagAttributesTooLargeException;
import com.telralix.nexus.tags.service.TagNotFoundException;
import com.telralix.nexus.tags.service.TagService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.query.PageResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.entity.EntityHelper.id;

/**
 * The tags of the {@link TagStore}, and their association with components, kept by the component tag store of
 * each component's format. Each association or disassociation tells the component's repository, group, name and
 * version.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@Component
@Singleton
public class TagServiceImpl
    extends StateGuardLifecycleSupport
    implements TagService
{
  /**
   * Browse asks the store for one more tag than this so that it can tell whether another page
   * exists.
   */
  static final int PAGE_SIZE = 100;

  /**
   * Limit on attributes, counted in bytes of their JSON form: 20 * 1024 = 20480.
   */
  static final int MAX_JSON_ATTRIBUTES_SIZE = 20 * 1024;

  /**
   * The name rule of {@link TagData}: letters, digits and hyphens first, then also underscores and dots.
   */
  private static final Pattern NAME = Pattern.compile("^[a-zA-Z0-9\\-]{1}[a-zA-Z0-9_\\-\\.]*$");

  /**
   * Checked together with NAME in create, so a 257-character name fails even if it matches the
   * pattern.
   */
  private static final int MAX_NAME_LENGTH = 256;

  private final TagStore tagStore;

  private final ComponentTagStoreManager componentTagStoreManager;

  private final RepositoryManager repositoryManager;

  /**
   * Used only to measure the serialized size of attributes in checkedAttributes, with default
   * settings.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  @Inject
  public TagServiceImpl(
      final TagStore tagStore,
      final ComponentTagStoreManager componentTagStoreManager,
      final RepositoryManager repositoryManager)
  {
    // checkNotNull makes construction fail at once if any collaborator is missing.
    this.tagStore = checkNotNull(tagStore);
    this.componentTagStoreManager = checkNotNull(componentTagStoreManager);
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  public Iterable<Tag> list() {
    return tagStore.list();
  }

  /**
   * The total is the number of tags from the token on, counted up to one more than a page, so a page is followed
   * by another only when more tags exist.
   */
  @Override
  public PageResult<Tag> browse(final String token) {
    // Example: with 150 tags after the token, the store returns 101, so the total is 101 and the
    // page holds the first 100; with 40 tags left, both are 40.
    List<Tag> tags = new ArrayList<>(tagStore.browse(PAGE_SIZE + 1, token));
    return new PageResult<>(tags.size(), tags.subList(0, Math.min(PAGE_SIZE, tags.size())));
  }

  @Override
  public String getContinuationToken(final PageResult<Tag> tags) {
    List<Tag> results = tags.getResults();
    // The token comes from the last tag on the page, which must be the TagData the store returned;
    // an empty page yields null, which ends the browse.
    return results.isEmpty() ? null : ((TagData) results.get(results.size() - 1)).nextContinuationToken();
  }

  @Override
  public Tag get(final String name) {
    return tagStore.get(name);
  }

  @Override
  public List<Tag> get(final Set<String> names) {
    // Names with no stored tag are dropped, so the list may be shorter than the set, and its order
    // follows the set's iteration.
    return names.stream().map(tagStore::get).filter(Objects::nonNull).toList();
  }

  @Override
  public Tag require(final String name) {
    Tag tag = tagStore.get(name);
    if (tag == null) {
      // TagsExceptionMappers answers this with 404; every operation that needs an existing tag
      // goes through here.
      throw new TagNotFoundException(name);
    }
    return tag;
  }

  @Override
  public Tag create(final String name, final Map<String, Object> attributes) {
    // Checks run in this order: name format and length, then existence, then attributes, so a
    // duplicate name is reported even when its attributes are too large. Example: "a-1.x" passes,
    // "_a" and ".a" fail on the first character, and null fails before the pattern is tried.
    if (name == null || name.length() > MAX_NAME_LENGTH || !NAME.matcher(name).matches()) {
      throw new ValidationErrorsException().withError("name", "Name can only contain letters, numbers, "
          + "underscores, hyphens and dots and cannot start with an underscore or dot, up to 256 characters");
    }
    if (tagStore.get(name) != null) {
      throw new TagAlreadyExistsException(name);
    }
    TagData tag = new TagData();
    tag.name(name);
    tag.attributes(checkedAttributes(attributes));
    return tagStore.create(tag);
  }

  @Override
  public Tag update(final String name, final Map<String, Object> attributes) {
    // Attributes are replaced whole, not merged, so keys left out of the request are dropped from
    // the stored tag.
    Tag tag = require(name);
    tag.attributes(checkedAttributes(attributes));
    return tagStore.update(tag);
  }

  @Override
  public void delete(final String name) {
    // Resolving the tag first turns an unknown name into a 404 instead of a silent no-op in the
    // store.
    tagStore.delete(require(name));
  }

  @Override
  public List<Map<String, String>> associate(final String name, final Iterable<ComponentSearchResult> searchResults) {
    Tag tag = require(name);
    List<Map<String, String>> associated = new ArrayList<>();
    for (ComponentSearchResult hit : searchResults) {
      // A hit whose repository comes back null, or whose component is not found, is skipped
      // without error.
      Repository repository = repositoryManager.get(hit.getRepositoryName());
      find(repository, id(hit.getId())).ifPresent(component -> {
        // Uses maybeCreateComponentTag, as maybeAssociateById does, whereas associateById uses
        // createComponentTag.
        componentTagStoreManager.getStoreForRepository(repository).maybeCreateComponentTag(component, tag);
        associated.add(describe(repository, component));
      });
    }
    // The call fails only when no hit matched a component; when some match, the result lists just
    // the matched ones.
    if (associated.isEmpty()) {
      throw new ComponentsNotFoundException();
    }
    return associated;
  }

  /**
   * Fails with the store's exception when the component has the tag already.
   */
  @Override
  public List<Map<String, String>> associateById(
      final String name,
      final Repository repository,
      final EntityId componentId)
  {
    Tag tag = require(name);
    // A missing component gives an empty list here rather than ComponentsNotFoundException.
    return find(repository, componentId).map(component -> {
      componentTagStoreManager.getStoreForRepository(repository).createComponentTag(component, tag);
      return List.of(describe(repository, component));
    }).orElse(List.of());
  }

  @Override
  public List<Map<String, String>> maybeAssociateById(
      final String name,
      final Repository repository,
      final EntityId componentId)
  {
    // Unlike associateById, an unknown tag name yields an empty list instead of
    // TagNotFoundException.
    Tag tag = tagStore.get(name);
    if (tag == null) {
      return List.of();
    }
    return find(repository, componentId).map(component -> {
      componentTagStoreManager.getStoreForRepository(repository).maybeCreateComponentTag(component, tag);
      return List.of(describe(repository, component));
    }).orElse(List.of());
  }

  @Override
  public List<Map<String, String>> disassociate(
      final String name,
      final Iterable<ComponentSearchResult> searchResults)
  {
    Tag tag = require(name);
    List<Map<String, String>> disassociated = new ArrayList<>();
    for (ComponentSearchResult hit : searchResults) {
      // Each hit goes through the Tag overload of disassociateById, so the tag is looked up once
      // for all hits.
      disassociated.addAll(disassociateById(tag, repositoryManager.get(hit.getRepositoryName()), id(hit.getId())));
    }
    // A hit is listed once its component is found, whatever deleteComponentTag did, so this fails
    // only when no hit resolved to a component.
    if (disassociated.isEmpty()) {
      throw new ComponentsNotFoundException();
    }
    return disassociated;
  }

  @Override
  public List<Map<String, String>> disassociateById(
      final String name,
      final Repository repository,
      final EntityId componentId)
  {
    // Resolves the name first, so an unknown tag fails with TagNotFoundException before any
    // component lookup.
    return disassociateById(require(name), repository, componentId);
  }

  @Override
  public List<Map<String, String>> disassociateById(
      final Tag tag,
      final Repository repository,
      final EntityId componentId)
  {
    return find(repository, componentId).map(component -> {
      componentTagStoreManager.getStoreForRepository(repository).deleteComponentTag(component, tag);
      return List.of(describe(repository, component));
    }).orElse(List.of());
  }

  private static Optional<FluentComponent> find(final Repository repository, final EntityId componentId) {
    // A null repository yields no component instead of failing.
    if (repository == null) {
      return Optional.empty();
    }
    return repository.facet(ContentFacet.class).components().find(componentId);
  }

  private static Map<String, String> describe(final Repository repository, final FluentComponent component) {
    // Map.of rejects null values, so a null namespace or version becomes an empty string, while
    // the repository and component names must be non-null. Example: a component with no namespace
    // and version 1.0 gives group "" and version "1.0".
    return Map.of(
        "repository", repository.getName(),
        "group", Objects.toString(component.namespace(), ""),
        "name", component.name(),
        "version", Objects.toString(component.version(), ""));
  }

  private NestedAttributesMap checkedAttributes(final Map<String, Object> attributes) {
    // Copying keeps later changes to the caller's map from reaching the stored tag; null
    // attributes become an empty map.
    Map<String, Object> backing = attributes != null ? new HashMap<>(attributes) : new HashMap<>();
    try {
      // Size is the JSON byte count, so a character that encodes to several bytes counts as
      // several: 20480 bytes passes and 20481 fails.
      if (objectMapper.writeValueAsBytes(backing).length > MAX_JSON_ATTRIBUTES_SIZE) {
        throw new TagAttributesTooLargeException(MAX_JSON_ATTRIBUTES_SIZE);
      }
    }
    catch (JsonProcessingException e) {
      // Attributes that Jackson cannot serialize are reported as a validation error on the
      // attributes field.
      throw new ValidationErrorsException().withError("attributes", e.getMessage());
    }
    // The map name "attributes" is the same one TagStoreImpl.copy uses for empty attributes.
    return new NestedAttributesMap("attributes", backing);
  }
}
