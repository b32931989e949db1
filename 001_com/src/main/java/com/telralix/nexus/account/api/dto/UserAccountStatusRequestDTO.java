/*
 * Wraps one account status flag under a data element so it can be handled as a standalone
 * userAccountStatusRequest document.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API UserAccountStatusRequestDTO object.
 */
@XmlRootElement(name = "userAccountStatusRequest", namespace = "")
@XmlType(name = "userAccountStatusRequestDTO", namespace = "")
public class UserAccountStatusRequestDTO
  implements Serializable
{
  private UserAccountStatusDTO _data;

  public UserAccountStatusRequestDTO() {
  }

  /**
   * Returns the held status object itself; a null value leaves the data element out.
   */
  @XmlElement(name = "data", namespace = "")
  public UserAccountStatusDTO getData() {
    return _data;
  }

  public void setData(UserAccountStatusDTO data) {
    this._data = data;
  }
}
