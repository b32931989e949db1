/*
 * Wraps a list of per-repository blob store change records as one exportable configuration entry
 * under a fixed type id. The static from converts stored configurations into XOs, and
 * toConfiguration converts them back, so the pair map between the stored model and the exported
 * form.
 */
package com.telralix.nexus.repository.move.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;

public class ChangeRepositoryBlobStoreConfigurationListXO implements ConfigurationXO {
  public static final String TYPE_ID = "changeRepositoryBlobStore_list";

  /**
   * Starts as an empty list so that add works on a freshly built instance, as from relies on.
   */
  private List<ChangeRepositoryBlobStoreConfigurationXO> changeRepositoryBlobStoreConfigurationXOs = new ArrayList<>();

  public List<ChangeRepositoryBlobStoreConfigurationXO> getChangeRepositoryBlobStoreConfigurationXOs() {
    return changeRepositoryBlobStoreConfigurationXOs;
  }

  public void setChangeRepositoryBlobStoreConfigurationXOs(List<ChangeRepositoryBlobStoreConfigurationXO> changeRepositoryBlobStoreConfigurationXOs) {
    // Stores the given list reference as is; a null list here makes add and toConfiguration throw.
    this.changeRepositoryBlobStoreConfigurationXOs = changeRepositoryBlobStoreConfigurationXOs;
  }

  public void addChangeRepositoryBlobStoreConfigurationXO(ChangeRepositoryBlobStoreConfigurationXO changeRepositoryBlobStoreConfigurationXO) {
    this.changeRepositoryBlobStoreConfigurationXOs.add(changeRepositoryBlobStoreConfigurationXO);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ChangeRepositoryBlobStoreConfigurationListXO that = (ChangeRepositoryBlobStoreConfigurationListXO) o;
    // List equality compares element by element in order, so the same records in a different order
    // are unequal.
    return Objects.equals(getChangeRepositoryBlobStoreConfigurationXOs(), that.getChangeRepositoryBlobStoreConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getChangeRepositoryBlobStoreConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  public List<ChangeRepositoryBlobStoreConfiguration> toConfiguration() {
    List<ChangeRepositoryBlobStoreConfiguration> configurations = new ArrayList<>();
    // Output keeps input order: XOs for records A then B give configurations A then B.
    this.changeRepositoryBlobStoreConfigurationXOs.forEach(
        changeRepositoryBlobStoreConfigurationXO -> configurations.add(changeRepositoryBlobStoreConfigurationXO.toConfiguration())
    );
    return configurations;
  }

  public static ChangeRepositoryBlobStoreConfigurationListXO from(List<ChangeRepositoryBlobStoreConfiguration> configurations) {
    // A null input gives null rather than an empty wrapper, so callers must accept a null result.
    if (configurations == null) {
      return null;
    }
    ChangeRepositoryBlobStoreConfigurationListXO listXO = new ChangeRepositoryBlobStoreConfigurationListXO();
    configurations.forEach(
        configuration -> listXO.addChangeRepositoryBlobStoreConfigurationXO(
            ChangeRepositoryBlobStoreConfigurationXO.from(configuration)
        )
    );
    return listXO;
  }
}
