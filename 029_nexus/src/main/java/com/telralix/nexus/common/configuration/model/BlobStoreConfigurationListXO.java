/*
 * Holds a list of per-blob-store transfer objects and converts it to and from a list of platform
 * BlobStoreConfiguration objects in one pass. from builds one element per input configuration
 * through BlobStoreConfigurationXO.from. toConfiguration maps each element back through
 * BlobStoreConfigurationXO.toConfiguration. Both directions keep list order and pass the same
 * AttributeSecretsHelper down to every element.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.configuration.model.ConfigurationXO;

/**
 * Wrapper class to allow list of resources to be stored in a single key value
 */
public class BlobStoreConfigurationListXO implements ConfigurationXO {

  public static final String TYPE_ID = "blobstore_list";

  /**
   * Starts as an empty mutable list so addBlobStoreConfigurationXO works right after construction;
   * the setter may replace it with any list, and add then follows that list's own rules.
   */
  private List<BlobStoreConfigurationXO> blobStoreConfigurationXOs = new ArrayList<>();

  public List<BlobStoreConfigurationXO> getBlobStoreConfigurationXOs() {
    return this.blobStoreConfigurationXOs;
  }

  public void setBlobStoreConfigurationXOs(final List<BlobStoreConfigurationXO> blobStoreConfigurationXOs) {
    this.blobStoreConfigurationXOs = blobStoreConfigurationXOs;
  }

  public void addBlobStoreConfigurationXO(BlobStoreConfigurationXO blobStoreConfigurationXO) {
    this.blobStoreConfigurationXOs.add(blobStoreConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BlobStoreConfigurationListXO that = (BlobStoreConfigurationListXO) o;
    // List equality is element-wise and order-sensitive, so the same entries in a different order
    // make two wrappers unequal.
    return Objects.equals(getBlobStoreConfigurationXOs(), that.getBlobStoreConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getBlobStoreConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  public List<BlobStoreConfiguration> toConfiguration(AttributeSecretsHelper attributeSecretsHelper) {
    List<BlobStoreConfiguration> configurations = new ArrayList<>();
    blobStoreConfigurationXOs.forEach(blobStoreConfigurationXO ->
        configurations.add(blobStoreConfigurationXO.toConfiguration(attributeSecretsHelper))
    );

    return configurations;
  }

  public static BlobStoreConfigurationListXO from(final AttributeSecretsHelper attributeSecretsHelper,
                                                  final List<BlobStoreConfiguration> blobStoreConfigurations)
  {
    // A null input yields null rather than an empty wrapper, while a null element inside the list
    // becomes a null entry because BlobStoreConfigurationXO.from returns null for it.
    if (blobStoreConfigurations == null) {
      return null;
    }

    BlobStoreConfigurationListXO listXO = new BlobStoreConfigurationListXO();
    blobStoreConfigurations.forEach(
        blobStoreConfiguration -> listXO.addBlobStoreConfigurationXO(
            BlobStoreConfigurationXO.from(attributeSecretsHelper, blobStoreConfiguration)));

    return listXO;
  }

}
