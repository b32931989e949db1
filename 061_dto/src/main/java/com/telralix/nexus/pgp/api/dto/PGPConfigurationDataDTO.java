package com.telralix.nexus.pgp.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PGPConfigurationDataDTO", namespace = "")
public class PGPConfigurationDataDTO implements Serializable {
  private List<String> _serverUrls;

  /**
   * Each entry is written as a separate "serverUrls" element; a null list writes none.
   */
  @XmlElement(name = "serverUrls", namespace = "")
  public List<String> getServerUrls() {
    return _serverUrls;
  }

  public void setServerUrls(final List<String> serverUrls) {
    this._serverUrls = serverUrls;
  }
}
