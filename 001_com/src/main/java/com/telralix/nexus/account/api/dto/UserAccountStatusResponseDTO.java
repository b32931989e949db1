/*
 * Has the same shape as the status request type but a userAccountStatusResponse root element,
 * wrapping one status flag under data.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API UserAccountStatusResponseDTO object.
 */
@XmlRootElement(name = "userAccountStatusResponse", namespace = "")
@XmlType(name = "userAccountStatusResponseDTO", namespace = "")
public class UserAccountStatusResponseDTO
  implements Serializable
{
  private UserAccountStatusDTO _data;

  public UserAccountStatusResponseDTO() {
  }

  /**
   * The status object is returned as held, so setting its flag afterwards changes what this
   * response marshals.
   */
  @XmlElement(name = "data", namespace = "")
  public UserAccountStatusDTO getData() {
    return _data;
  }

  public void setData(UserAccountStatusDTO data) {
    this._data = data;
  }
}
