/*
 * Links the optional "tag" field of a component upload to the components the upload produced.
 * validate rejects a tag name that TagService cannot find. apply links the tag to each given
 * component id in the repository. The nexus.upload.disallowExistingTagAssociation setting, false
 * by default, chooses between associateById and maybeAssociateById for every id.
 */
package com.telralix.nexus.tags.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.service.TagNotFoundException;
import com.telralix.nexus.tags.service.TagService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.rest.ComponentUploadExtension;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Applies the tag from Upload.
 *
 * @see ComponentUpload#getField(String)
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true, cloud = true)
public class TagComponentUploadExtension
    extends ComponentSupport
    implements ComponentUploadExtension
{
  private static final String TAG = "tag";

  private final TagService tagService;
  /**
   * Read once at construction from the property, so a change needs a new bean instance to take
   * effect.
   */
  private final boolean disallowExistingTagAssociation;

  @Inject
  public TagComponentUploadExtension(
      final TagService tagService,
      @Value("${nexus.upload.disallowExistingTagAssociation:false}")
      final boolean disallowExistingTagAssociation)
  {
    this.tagService = checkNotNull(tagService);
    this.disallowExistingTagAssociation = disallowExistingTagAssociation;
  }

  @Override
  public void apply(final Repository repository, final ComponentUpload componentUpload, final Collection<EntityId> componentIds) {
    checkNotNull(repository);
    checkNotNull(componentUpload);
    checkNotNull(componentIds);
    // An upload without a tag field does nothing, and so does an empty id collection. For example,
    // tag "release" with two component ids makes two TagService calls.
    componentUploadTag(componentUpload).ifPresent(tag ->
        componentIds.forEach(componentId -> {
          // The flag is checked for each id, but it is fixed, so all ids in one upload use the
          // same TagService method.
          if (disallowExistingTagAssociation) {
            tagService.associateById(tag, repository, componentId);
          } else {
            tagService.maybeAssociateById(tag, repository, componentId);
          }
        })
    );
  }

  @Override
  public void validate(final ComponentUpload componentUpload) {
    componentUploadTag(checkNotNull(componentUpload)).ifPresent(tagName -> {
      // A null from TagService.get counts as an unknown tag, and TagNotFoundException reports the
      // name exactly as it was uploaded.
      Tag realTag = tagService.get(tagName);
      if (realTag == null) {
        throw new TagNotFoundException(tagName);
      }
    });
  }

  private Optional<String> componentUploadTag(final ComponentUpload componentUpload) {
    // ofNullable turns a missing field into an empty Optional, so apply and validate both skip tag
    // handling.
    return Optional.ofNullable(componentUpload.getField(TAG));
  }
}
