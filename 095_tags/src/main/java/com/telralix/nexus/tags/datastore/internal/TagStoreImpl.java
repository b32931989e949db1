/*
 * Stores tags in the content data store through TagDAO, with every public method running as a
 * transaction. create, update and delete first build a fresh TagData with copy. create and update
 * then fill in the timestamps, and update also the id, before the write. Each of the three queues
 * its matching event with postCommitEvent. getTagsForCleanup turns unset or meaningless criteria
 * into null before it queries.
 */
package com.telralix.nexus.tags.datastore.internal;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.datastore.TagCreatedEvent;
import com.telralix.nexus.tags.datastore.TagDAO;
import com.telralix.nexus.tags.datastore.TagData;
import com.telralix.nexus.tags.datastore.TagDeletedEvent;
import com.telralix.nexus.tags.datastore.TagUpdatedEvent;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.time.DateHelper;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.content.store.ContentStoreEventSupport;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.content.store.ContentStoreBeanDefinitionRegistryPostProcessorSupport.CONTENT_STORE_NAME;

/**
 * The tags, stored by {@link TagDAO} in the content data store. Creating, updating and deleting a tag posts its
 * event.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
public class TagStoreImpl
    extends ContentStoreEventSupport<TagDAO>
    implements TagStore
{
  @Inject
  public TagStoreImpl(final DataSessionSupplier sessionSupplier) {
    // Binds the DAO to the content data store by name.
    super(sessionSupplier, CONTENT_STORE_NAME, TagDAO.class);
  }

  @Override
  @Transactional
  public List<Tag> list() {
    List<Tag> tags = new ArrayList<>();
    // Collects every stored tag into memory at once; browse is the paged alternative.
    dao().browse().forEach(tags::add);
    return tags;
  }

  @Override
  @Transactional
  public Continuation<Tag> browse(final int limit, final String continuationToken) {
    return dao().browse(limit, continuationToken);
  }

  @Override
  @Transactional
  public Tag get(final String name) {
    // An absent tag becomes null, as TagStore.get promises.
    return dao().read(name).orElse(null);
  }

  @Override
  @Transactional
  public List<Tag> getByIds(final Set<Integer> ids) {
    List<Tag> tags = new ArrayList<>();
    // An empty id set returns an empty list without calling the DAO.
    if (!ids.isEmpty()) {
      dao().readByIds(ids).forEach(tags::add);
    }
    return tags;
  }

  @Override
  @Transactional
  public Tag create(final Tag tag) {
    TagData data = copy(tag);
    OffsetDateTime now = OffsetDateTime.now();
    // A tag that carries times keeps them; otherwise both times are the same instant, now.
    data.setFirstCreated(tag.firstCreated() != null ? DateHelper.toOffsetDateTime(tag.firstCreated()) : now);
    data.setLastUpdated(tag.lastUpdated() != null ? DateHelper.toOffsetDateTime(tag.lastUpdated()) : now);
    dao().create(data);
    // The event wraps the stored copy, not the caller's tag.
    postCommitEvent(() -> new TagCreatedEvent(data));
    return data;
  }

  @Override
  @Transactional
  public Tag update(final Tag tag) {
    TagData data = copy(tag);
    // The cast requires the tag to be a TagData, such as one read from the store, since only that
    // type carries the row id.
    data.setId(((TagData) tag).id());
    // The creation time is carried over, and only lastUpdated changes.
    data.setFirstCreated(DateHelper.toOffsetDateTime(tag.firstCreated()));
    data.setLastUpdated(OffsetDateTime.now());
    dao().update(data);
    postCommitEvent(() -> new TagUpdatedEvent(data));
    return data;
  }

  @Override
  @Transactional
  public void delete(final Tag tag) {
    // The event is posted only when the DAO reports a row removed, so deleting an absent name is
    // silent.
    if (dao().delete(tag.name())) {
      postCommitEvent(() -> new TagDeletedEvent(tag));
    }
  }

  @Override
  @Transactional
  public Collection<Tag> getTagsForCleanup(
      final Integer firstCreatedDaysOld,
      final Integer lastUpdatedDaysOld,
      final Pattern nameRegex)
  {
    List<Tag> tags = new ArrayList<>();
    // Example: firstCreatedDaysOld 0, lastUpdatedDaysOld 30 and an empty pattern query by last
    // update alone, at 30 days. The pattern goes to the DAO as text, so its flags are not passed
    // on.
    dao().query(
        nameRegex == null || nameRegex.pattern().isEmpty() ? null : nameRegex.pattern(),
        firstCreatedDaysOld == null || firstCreatedDaysOld < 1 ? null : firstCreatedDaysOld,
        lastUpdatedDaysOld == null || lastUpdatedDaysOld < 1 ? null : lastUpdatedDaysOld).forEach(tags::add);
    return tags;
  }

  private static TagData copy(final Tag tag) {
    TagData data = new TagData();
    data.name(tag.name());
    // Only the name and attributes are copied, and the callers set the id and times; null
    // attributes become an empty map.
    data.attributes(tag.attributes() != null ? tag.attributes() : new NestedAttributesMap("attributes", new HashMap<>()));
    return data;
  }
}
