/*
 * Holds the trust store certificates as a list of strings, one per certificate. It names its kind
 * through getConfigurationTypeId, which always returns TYPE_ID.
 */
package com.telralix.nexus.ssl.plugin.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;

/**
 * The trust store's certificates, each as one string: PEM on export, an encrypted PEM on import.
 */
public class CertificateListConfigurationXO
    implements ConfigurationXO
{
  public static final String TYPE_ID = "certificate_list";

  /**
   * Starts as an empty list. The one-argument constructor and the setter store the caller's list
   * itself, not a copy.
   */
  private List<String> certificateConfigurationsXOs = new ArrayList<>();

  public CertificateListConfigurationXO() {
  }

  public CertificateListConfigurationXO(final List<String> certificateConfigurationsXOs) {
    this.certificateConfigurationsXOs = certificateConfigurationsXOs;
  }

  public List<String> getCertificateConfigurationsXOs() {
    return certificateConfigurationsXOs;
  }

  public void setCertificateConfigurationsXOs(final List<String> certificateConfigurationsXOs) {
    this.certificateConfigurationsXOs = certificateConfigurationsXOs;
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // List equality depends on order, so two objects holding the same certificates in a different
    // order are not equal.
    return Objects.equals(getCertificateConfigurationsXOs(),
        ((CertificateListConfigurationXO) o).getCertificateConfigurationsXOs());
  }

  @Override
  public int hashCode() {
    // Matches equals: the hash depends only on the list, and a null list hashes to 0.
    return Objects.hashCode(getCertificateConfigurationsXOs());
  }
}
