package com.telralix.nexus.exportimport.internal.importtask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.tags.api.TagXO;
import com.telralix.nexus.tags.service.TagService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;
import static org.sonatype.nexus.repository.content.store.InternalIds.internalComponentId;
import static org.sonatype.nexus.repository.content.store.InternalIds.toExternalId;

/**
 * Service for importing tags during import operations.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true, community = true)
public class ImportTagsService
    extends ComponentSupport
{
  public static final String EXPORTED_TAGS_TXT = "exported_tags.txt";

  private final TagService tagService;

  private final ObjectMapper objectMapper;

  @Inject
  public ImportTagsService(
      final Optional<TagService> tagService,
      final ObjectMapperProvider objectMapperProvider)
  {
    // TagService may be absent (CE mode), in which case tag handling is skipped
    this.tagService = tagService.orElse(null);
    // Fails at construction if the provider is missing. The mapper is fetched once and reused for
    // every import.
    this.objectMapper = checkNotNull(objectMapperProvider).get();
  }

  /**
   * Imports tags from exported_tags.txt if it exists in the export directory.
   * Creates tag definitions in TagService if they don't already exist.
   */
  public void importTags(final File baseDirectory) throws IOException {
    // Without a TagService, tag import does nothing and the caller gets no error.
    if (tagService == null) {
      log.debug(TASK_LOG_ONLY, "TagService not available (CE mode), skipping tag import");
      return;
    }

    File tagsFile = new File(baseDirectory, EXPORTED_TAGS_TXT);
    // A missing tags file is not an error. The export may simply contain no tags.
    if (!tagsFile.exists()) {
      log.debug(TASK_LOG_ONLY, "{} not found, will not import tags", tagsFile.getAbsolutePath());
      return;
    }

    // The file is parsed as a JSON array of TagXO despite the .txt name. The whole list is read
    // before any tag is created, so malformed content throws an IOException and creates nothing.
    List<TagXO> tags = objectMapper.readValue(tagsFile, new TypeReference<List<TagXO>>() {});

    // Existing tags are left untouched, and their attributes are not overwritten. If a name
    // appears twice in the file, the first entry wins.
    tags.forEach(this::createTagIfNotExists);
  }

  /**
   * Creates a tag if it doesn't already exist in the TagService.
   */
  private void createTagIfNotExists(final TagXO tag) {
    if (tagService.get(tag.getName()) == null) {
      tagService.create(tag.getName(), tag.getAttributes());
    }
  }

  /**
   * Checks if a tag exists in the TagService.
   *
   * @param tagName name of the tag to check
   * @return true if the tag exists, false otherwise
   */
  public boolean tagExists(String tagName) {
    // Returns false when TagService is absent, so callers treat every tag as missing.
    if (tagService != null && tagService.get(tagName) != null) {
      return true;
    }
    return false;
  }

  /**
   * Associates a tag with a component.
   *
   * @param tagName name of the tag
   * @param repository the repository containing the component
   * @param component the component to tag
   */
  public void associateTagWithComponent(
      String tagName,
      Repository repository,
      org.sonatype.nexus.repository.content.Component component)
  {
    if (tagService == null) {
      log.debug(TASK_LOG_ONLY, "TagService not available (CE mode), skipping tag association for component");
      return;
    }

    // TagService takes the external EntityId, so the component's internal id is converted first.
    EntityId componentId = toExternalId(internalComponentId(component));
    tagService.maybeAssociateById(tagName, repository, componentId);
  }
}
