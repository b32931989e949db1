/*
 * Wraps one PGPConfigurationDataDTO as the root of a JAXB XML document, nesting it under a "data"
 * element, with all names in the empty namespace.
 */
package com.telralix.nexus.pgp.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PGPConfigurationDTO", namespace = "")
@XmlRootElement(name = "PGPConfigurationDTO", namespace = "")
public class PGPConfigurationDTO implements Serializable {
  private PGPConfigurationDataDTO _data;

  @XmlElement(name = "data", namespace = "")
  public PGPConfigurationDataDTO getData() {
    // Returns null until setData is called.
    return _data;
  }

  public void setData(final PGPConfigurationDataDTO data) {
    this._data = data;
  }
}
