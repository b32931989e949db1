/*
 * Has the same shape as the request type but a different root element, holding a list of role
 * names as a userAccountDefaultRolesResponse document.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API UserAccountDefaultRolesResponseDTO object.
 */
@XmlRootElement(name = "userAccountDefaultRolesResponse", namespace = "")
@XmlType(name = "userAccountDefaultRolesResponseDTO", namespace = "")
public class UserAccountDefaultRolesResponseDTO
  implements Serializable
{
  private List<String> _data;

  public UserAccountDefaultRolesResponseDTO() {
  }

  /**
   * Each list entry becomes its own data element, and a null list writes none; the list is
   * returned as held, not copied.
   */
  @XmlElement(name = "data", namespace = "")
  public List<String> getData() {
    return _data;
  }

  public void setData(List<String> data) {
    this._data = data;
  }
}
