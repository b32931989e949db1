/*
 * Carries a list of role names as a userAccountDefaultRolesRequest document.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API UserAccountDefaultRolesRequestDTO object.
 */
@XmlRootElement(name = "userAccountDefaultRolesRequest", namespace = "")
@XmlType(name = "userAccountDefaultRolesRequestDTO", namespace = "")
public class UserAccountDefaultRolesRequestDTO
  implements Serializable
{
  private List<String> _data;

  public UserAccountDefaultRolesRequestDTO() {
  }

  /**
   * JAXB writes one data element for each list entry, with no wrapper element around them. The
   * stored list itself is returned, so edits to it change this object.
   */
  @XmlElement(name = "data", namespace = "")
  public List<String> getData() {
    return _data;
  }

  public void setData(List<String> data) {
    this._data = data;
  }
}
