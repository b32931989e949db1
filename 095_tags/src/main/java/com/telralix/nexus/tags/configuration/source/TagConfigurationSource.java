/*
 * Imports tag definitions from an instance configuration into the TagStore, and exports all stored
 * tags back into one. On apply, the list entry under TagConfigurationListXO.TYPE_ID is read, and
 * each tag is created unless one with the same name already exists, giving one status per tag. On
 * export, every tag from tagStore.list() is wrapped in a TagConfigurationListXO and added to the
 * configuration.
 */
package com.telralix.nexus.tags.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.configuration.model.TagConfigurationListXO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Tag configuration source
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, cloud = true)
public class TagConfigurationSource
    extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(TagConfigurationSource.class);

  private final TagStore tagStore;

  @Autowired
  public TagConfigurationSource(final TagStore tagStore) {
    this.tagStore = tagStore;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The entry stored under the tag type id is cast to the list type; if no entry is present the
    // result is null, which leads to the empty list returned below.
    TagConfigurationListXO configurationListXO =
        (TagConfigurationListXO) instanceConfigurationXO.getConfigurationXO(TagConfigurationListXO.TYPE_ID);

    if (configurationListXO != null) {
      return configurationListXO.getTagConfigurationXOs().stream()
          .flatMap(tagConfigurationXO -> {
            try {
              // An existing name is skipped rather than overwritten: for example, a tag named
              // release that is already in the store gives a not-applied status with the suffix ":
              // release already exists".
              if (tagStore.get(tagConfigurationXO.getName()) != null) {
                LOG.warn("configuration already exists {}", tagConfigurationXO.getName());
                return Stream.of(
                    getNotAppliedStatus(": " + tagConfigurationXO.getName() + " already exists"));
              }

              tagStore.create(tagConfigurationXO.toConfiguration());
              return Stream.of(getAppliedStatus(": " + tagConfigurationXO.getName()));
            }
            catch (Exception e) {
              LOG.error("Failed to create configuration: {}", tagConfigurationXO.getName(), e);
              return Stream.of(
                  getFailedStatus(": " + tagConfigurationXO.getName() + " " + e.getMessage()));
            }
          })
          .toList();
    }

    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    List<Tag> tagList = tagStore.list();

    instanceConfigurationXO.addConfigurationXO(TagConfigurationListXO.from(tagList));
  }

  @Override
  public String getConfigurationTypeId() {
    return TagConfigurationListXO.TYPE_ID;
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return TagConfigurationListXO.class;
  }
}
