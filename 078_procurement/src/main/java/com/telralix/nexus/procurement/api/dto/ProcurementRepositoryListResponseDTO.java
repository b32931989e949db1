/*
 * Wraps a list of repository entries as the procuredRepositoriesList root element for both JAXB
 * and XStream, with the entries inside a data wrapper.
 */
package com.telralix.nexus.procurement.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XStreamAlias("procuredRepositoriesList")
@XmlRootElement(name = "procuredRepositoriesList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRepositoryListResponseDTO
{

  @XmlElementWrapper(name = "data")
  @XmlElement(name = "procuredRepository")
  private List<ProcurementRepositoryDTO> data;

  /**
   * Creates and stores an empty list when the field is null, so callers get a live list they can
   * add to. JAXB reads the field directly, so this does not run during marshalling.
   */
  public List<ProcurementRepositoryDTO> getData() {
      if (data == null) {
          data = new ArrayList<>();
      }
      return data;
  }

  public void setData(List<ProcurementRepositoryDTO> data) {
      this.data = data;
  }

}
