/*
 * Root licenseContentResponse element for XML binding, holding one LicenseContentsDTO under a
 * single data element.
 */
package com.telralix.nexus.licensing.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "licenseContentResponseDTO", namespace = "")
@XmlRootElement(name = "licenseContentResponse", namespace = "")
public class LicenseContentResponseDTO
    implements Serializable
{
  /**
   * If null, JAXB omits the data element, leaving an empty root.
   */
  private LicenseContentsDTO _data;

  @XmlElement(name = "data", namespace = "")
  public LicenseContentsDTO getData() {
    return _data;
  }

  public void setData(final LicenseContentsDTO data) {
    _data = data;
  }
}
