/*
 * Root accessContentResponse element that JAXB reads or writes, wrapping the access entries.
 */
package com.telralix.nexus.licensing.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "accessContentResponseDTO", namespace = "")
@XmlRootElement(name = "accessContentResponse", namespace = "")
public class AccessContentResponseDTO
    implements Serializable
{
  private List<AccessContentDTO> _data;

  /**
   * A list property writes one data element per entry, with no wrapper element around them.
   */
  @XmlElement(name = "data", namespace = "")
  public List<AccessContentDTO> getData() {
    return _data;
  }

  public void setData(final List<AccessContentDTO> data) {
    _data = data;
  }
}
