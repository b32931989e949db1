/*
 * Keeps component-to-tag links in a content-store DAO, keyed by the component's internal id. The
 * create paths write the row and then read it back. Only a row that is found gets turned into an
 * audit record and a created event, which carries the component's repository id. Delete reads the
 * row first, so the audit record holds the stored values from before the removal.
 */
package com.telralix.nexus.tags.datastore;

import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.service.ComponentTagAlreadyExistsException;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.store.ContentStoreEventSupport;
import org.sonatype.nexus.repository.content.store.InternalIds;
import org.sonatype.nexus.transaction.Transactional;

import static org.sonatype.nexus.repository.content.store.InternalIds.internalComponentId;

/**
 * Store for {@link ComponentTagDAO}.
 */
public class ComponentTagStore<DAO extends ComponentTagDAO>
    extends ContentStoreEventSupport<DAO>
{
  @Inject
  public ComponentTagStore(
      final DataSessionSupplier sessionSupplier,
      final String contentStoreName,
      final Class<DAO> daoClass)
  {
    super(sessionSupplier, contentStoreName, daoClass);
  }

  @Transactional
  public void createComponentTag(final Component component, final Tag tag) {
    // Strict create fails if a link already exists, throwing ComponentTagAlreadyExistsException
    // with the component name, component version and tag name, so an existing row is never
    // rewritten here.
    checkExists(component, tag);
    dao().createComponentTag(internalComponentId(component), tag, null);
    validateTagExistenceAndNotify(component, tag);
  }

  @Transactional
  public void maybeCreateComponentTag(final Component component, final Tag tag) {
    // This path has no existence check, and the read-back runs either way. If a row exists after
    // the DAO call, a created event is posted even when the row was already there.
    dao().maybeCreateComponentTag(internalComponentId(component), tag);
    validateTagExistenceAndNotify(component, tag);
  }

  private void validateTagExistenceAndNotify(final Component component, final Tag tag) {
    // The repository id is taken once, before the read, so the event supplier lambda captures a
    // plain int.
    final int repositoryId = InternalIds.contentRepositoryId(component);

    // An empty read means no audit record is built and no event is posted.
    read(component, tag).ifPresent(componentTag -> {
      AuditableComponentTag auditableComponentTag = getAuditableComponentTag(component, tag, componentTag);
      postCommitEvent(() -> new AuditableComponentTagCreatedEvent(auditableComponentTag, repositoryId));
    });
  }

  @Transactional
  public void deleteComponentTag(final Component component, final Tag tag) {
    // Deleting a link that does not exist does nothing: the DAO is not called and no event is
    // posted. The audit record is built before the delete so it still has the stored row's data.
    read(component, tag).ifPresent(componentTag -> {
      AuditableComponentTag auditableComponentTag = getAuditableComponentTag(component, tag, componentTag);
      dao().delete(internalComponentId(component), tag);
      postCommitEvent(() -> new AuditableComponentTagDeletedEvent(auditableComponentTag, InternalIds.contentRepositoryId(component)));
    });
  }

  @Transactional
  public Collection<Integer> findTaggedComponentIds(
      final Tag tag,
      final int repositoryId)
  {
    return dao().findTaggedComponentIdsForRepository(tag, repositoryId);
  }

  @Transactional
  public Continuation<ComponentTag> browseComponentTags(
      final Component component,
      final int limit,
      @Nullable final String continuationToken)
  {
    // The continuation token is marked nullable, and limit is passed to the DAO unchanged.
    return dao().browseComponentTags(internalComponentId(component), limit, continuationToken);
  }

  @Transactional
  public Optional<ComponentTag> read(final Component component, final Tag tag) {
    return dao().read(internalComponentId(component), tag);
  }

  private void checkExists(final Component component, final Tag tag) {
    if (read(component, tag).isPresent()) {
      throw new ComponentTagAlreadyExistsException(
          component.name(),
          component.version(),
          tag.name());
    }
  }

  /**
   * Wraps the stored row and adds the component name, namespace and version plus the tag name, so
   * audit events carry readable names as well as the row.
   */
  private static AuditableComponentTag getAuditableComponentTag(
      Component component,
      Tag tag,
      ComponentTag componentTag)
  {
    AuditableComponentTag auditableComponentTag = new AuditableComponentTag(componentTag);

    auditableComponentTag.setComponentName(component.name());
    auditableComponentTag.setComponentNamespace(component.namespace());
    auditableComponentTag.setComponentVersion(component.version());
    auditableComponentTag.setTagName(tag.name());

    return auditableComponentTag;
  }
}
