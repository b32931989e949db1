/*
 * Base for tag search extensions, letting subclasses look up the names of the tags attached to a
 * component. getTags pages through the component's tag links in the store for its repository and
 * gathers the distinct tag ids. It then resolves those ids to names in a single batch call to the
 * tag store.
 */
package com.telralix.nexus.tags.search;

import com.google.common.base.Preconditions;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.datastore.ComponentTag;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

/**
 * Support for tag search extensions.
 */
public abstract class TagSearchExtensionSupport
    extends ComponentSupport
{
  protected final ComponentTagStoreManager componentTagStoreManager;

  protected final TagStore tagStore;

  public TagSearchExtensionSupport(
      final ComponentTagStoreManager componentTagStoreManager,
      final TagStore tagStore)
  {
    this.componentTagStoreManager = Preconditions.checkNotNull(componentTagStoreManager);
    this.tagStore = Preconditions.checkNotNull(tagStore);
  }

  protected List<String> getTags(final FluentComponent component) {
    //Get all the component tags
    BiFunction<Integer, String, Continuation<ComponentTag>> browseFunction = (limit, token) -> {
      return componentTagStoreManager.getStoreForRepository(component.repository())
          .browseComponentTags(component, limit, token);
    };
    // Collecting into a set removes duplicate tag ids, so a tag linked more than once is looked up
    // only once.
    Set<Integer> tagIds = Continuations.streamOf(browseFunction)
        .map(ComponentTag::getTagId)
        .collect(Collectors.toSet());
    // The names come back in the order getByIds returns them, not in the order the links were
    // browsed.
    return tagStore.getByIds(tagIds)
        .stream()
        .map(Tag::name)
        .collect(Collectors.toList());
  }

}
