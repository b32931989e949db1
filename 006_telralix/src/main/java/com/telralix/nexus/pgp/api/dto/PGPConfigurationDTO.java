/*
 * JAXB root wrapper, element PGPConfigurationDTO, carrying one PGPConfigurationDataDTO; a null
 * data field is what PUT rejects.
 */
package com.telralix.nexus.pgp.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PGPConfigurationDTO")
public class PGPConfigurationDTO {

  private PGPConfigurationDataDTO data;

  public PGPConfigurationDataDTO getData() {
    return data;
  }

  public void setData(PGPConfigurationDataDTO data) {
    this.data = data;
  }

}
