/*
 * Holds server URL strings that JAXB writes as one repeated "serverUrls" element per entry, inside
 * the configuration's data element.
 */
package com.telralix.nexus.pgp.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PGPConfigurationDataDTO", namespace = "")
public class PGPConfigurationDataDTO implements Serializable {
  private List<String> _serverUrls;

  @XmlElement(name = "serverUrls", namespace = "")
  public List<String> getServerUrls() {
    return _serverUrls;
  }

  public void setServerUrls(final List<String> serverUrls) {
    this._serverUrls = serverUrls;
  }

  /**
   * The list stays null until the first add or set; the getter returns this same list, not a copy.
   */
  public void addServerUrls(final String serverUrl) {
    if (_serverUrls == null) {
      _serverUrls = new ArrayList<>();
    }
    // Duplicates and nulls are appended unchanged.
    _serverUrls.add(serverUrl);
  }
}
