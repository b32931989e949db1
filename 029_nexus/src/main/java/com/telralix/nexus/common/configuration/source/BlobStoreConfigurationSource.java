/*
 * Creates blob stores from the "blobstore_list" section of an instance configuration and exports
 * the existing ones. On import, the list XO is converted into blob store configurations, and each
 * one is created unless a store with that name already exists. Each configuration yields exactly
 * one status, and an exception fails only that configuration. Export browses every blob store,
 * takes its configuration, and writes them all into one list XO.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.AttributeSecretsHelper;
import com.telralix.nexus.common.configuration.model.BlobStoreConfigurationListXO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Converts {@link BlobStoreConfigurationListXO} into {@link BlobStore} instances and exports the existing ones
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class BlobStoreConfigurationSource extends AbstractConfigurationSource {

  private static final Logger LOG = LoggerFactory.getLogger(BlobStoreConfigurationSource.class);
  /**
   * Used to check for existing names, to create stores and to browse stores for export.
   */
  private final BlobStoreManager blobStoreManager;
  /**
   * Used by the list XO both when converting to configurations and when building from them.
   */
  private final AttributeSecretsHelper attributeSecretsHelper;

  @Autowired
  public BlobStoreConfigurationSource(
      final BlobStoreManager blobStoreManager,
      final AttributeSecretsHelper attributeSecretsHelper
  ) {
    this.blobStoreManager = blobStoreManager;
    this.attributeSecretsHelper = attributeSecretsHelper;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The key matches getConfigurationTypeId() and the deserializer's dispatch id.
    final BlobStoreConfigurationListXO blobStoreConfigurationListXO =
        (BlobStoreConfigurationListXO) instanceConfigurationXO.getConfigurationXO("blobstore_list");

    if (blobStoreConfigurationListXO != null) {
      // The conversion runs before the per-item try, so an exception there is not turned into a
      // status.
      return blobStoreConfigurationListXO.toConfiguration(attributeSecretsHelper).stream().flatMap(blobStoreConfiguration -> {
        try {
          // Names are the identity: a name that already exists is reported as not applied, and
          // that store is left unchanged.
          if (blobStoreManager.get(blobStoreConfiguration.getName()) != null) {
            LOG.warn("{} already exists", blobStoreConfiguration.getName());
            return Stream.of(getNotAppliedStatus(": " + blobStoreConfiguration.getName() + " already exists"));
          }

          // Only reached for new names; an exception here gives a failed status, and the loop goes
          // on with the next configuration.
          blobStoreManager.create(blobStoreConfiguration);
          return Stream.of(getAppliedStatus(": " + blobStoreConfiguration.getName()));
        }
        catch (Exception e) {
          LOG.error("Failed to create configuration: {}", blobStoreConfiguration.getName(), e);
          return Stream.of(getFailedStatus(": " + blobStoreConfiguration.getName() + " " + e.getMessage()));
        }
      }).toList();
    }

    // No blob store section means nothing is applied and no status is returned.
    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // browse() returns an Iterable, so it is wrapped in a sequential stream to map each store to
    // its configuration.
    instanceConfigurationXO.addConfigurationXO(
        BlobStoreConfigurationListXO.from(attributeSecretsHelper, StreamSupport.stream(
                blobStoreManager.browse().spliterator(), false)
            .map(BlobStore::getBlobStoreConfiguration).toList()));
  }

  @Override
  public String getConfigurationTypeId() {
    // This id links the source to its section and to the deserializer's lookup.
    return "blobstore_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return BlobStoreConfigurationListXO.class;
  }
}
