/*
 * Adds the names of a component's tags to its REST representation when that representation carries
 * a TagComponentXO decoration. It finds the repository's tag store through
 * ComponentTagStoreManager, reads one page of tag links for the component, resolves their tag ids
 * through TagStore and writes the names onto the decoration. It is enabled only for the pro and
 * cloud editions.
 */
package com.telralix.nexus.tags.datastore.api;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.api.TagComponentXO;
import com.telralix.nexus.tags.datastore.ComponentTag;
import com.telralix.nexus.tags.datastore.ComponentTagStore;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.decorator.DecoratorUtils;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.rest.ComponentsResourceExtension;
import org.sonatype.nexus.repository.rest.api.ComponentXO;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Adds datastore Tags to component rest response for currently supported formats.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
public class DatastoreTagComponentsResourceExtension
    implements ComponentsResourceExtension
{
  /**
   * Page size for reading tag links, from nexus.export.browseTagsLimit (default 1000); only the
   * first page is read, so links beyond it never appear in the response.
   */
  final int tagLimit;

  private final ComponentTagStoreManager componentTagStoreManager;

  private final TagStore tagStore;

  @Inject
  public DatastoreTagComponentsResourceExtension(
      @Value("${nexus.export.browseTagsLimit:1000}") final int tagLimit,
      final ComponentTagStoreManager componentTagStoreManager,
      final TagStore tagStore)
  {
    this.tagLimit = tagLimit;
    this.componentTagStoreManager = Preconditions.checkNotNull(componentTagStoreManager);
    this.tagStore = Preconditions.checkNotNull(tagStore);
  }

  @Override
  public ComponentXO updateComponentXO(
      final ComponentXO componentXO,
      final FluentComponent component)
  {
    // Responses without the tag decoration are returned unchanged before any store is queried.
    TagComponentXO tagComponentXO = DecoratorUtils.getDecoratedEntity(componentXO, TagComponentXO.class);
    if (tagComponentXO == null) {
      return componentXO;
    }

    ComponentTagStore<?> componentTagStore = componentTagStoreManager.getStoreForRepository(component.repository());
    Collection<ComponentTag> componentTags = componentTagStore
        .browseComponentTags(component, tagLimit, null);

    // Ids are collected into a set, so repeated links request each tag once.
    List<Tag> tags = tagStore.getByIds(componentTags.stream().map(ComponentTag::getTagId).collect(Collectors.toSet()));

    // When no tags are found, the decoration's tags are left as they were instead of being set to
    // an empty set.
    if (tags.isEmpty()) {
      return componentXO;
    }

    // Names are collected into a set; the original componentXO is returned, with the names held by
    // its decoration.
    tagComponentXO.setTags(tags.stream().map(Tag::name).collect(Collectors.toSet()));

    return componentXO;
  }
}
