/*
 * Wraps a list of realm names as a configuration item of type "realm" and converts it to and from
 * the platform's RealmConfiguration.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.internal.security.realm.RealmConfigurationData;
import org.sonatype.nexus.security.realm.RealmConfiguration;

/**
 * Data model for realm configuration.
 */
public class RealmConfigurationXO implements ConfigurationXO
{
  /**
   * Returned by getConfigurationTypeId to identify this kind of configuration item.
   */
  public static final String TYPE_ID = "realm";

  private List<String> realmNames;

  public List<String> getRealmNames() {
    return realmNames;
  }

  public void setRealmNames(final List<String> realmNames) {
    this.realmNames = realmNames;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final RealmConfigurationXO that = (RealmConfigurationXO) o;
    // List equality depends on order, so ["a","b"] and ["b","a"] count as different
    // configurations.
    return Objects.equals(getRealmNames(), that.getRealmNames());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getRealmNames());
  }

  /**
   * @return the type as a string to reference this configuration
   */
  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  public RealmConfiguration toConfiguration() {
    // RealmConfigurationData is the concrete type created here, and the realm name list is the
    // only value set on it.
    RealmConfiguration configuration = new RealmConfigurationData();

    configuration.setRealmNames(getRealmNames());

    return configuration;
  }

  public static RealmConfigurationXO from(@Nullable final RealmConfiguration realmConfiguration) {
    // Null in gives null out; a configuration whose name list is null produces a model with null
    // names.
    if (realmConfiguration == null) {
      return null;
    }
    RealmConfigurationXO xo = new RealmConfigurationXO();
    xo.setRealmNames(realmConfiguration.getRealmNames());
    return xo;
  }
}
