package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * UserAccountRequestDTO object
 */
@XmlType(name = "userAccountRequestDTO", namespace = "")
@XmlRootElement(name = "userAccountRequest", namespace = "")
public class UserAccountRequestDTO
    implements Serializable
{

  /**
   * UserAccountDTO object with information of user account.
   *
   */
  private UserAccountDTO _data;

  /**
   * Returns account data
   *
   * @return data UserAccountDTO object
   *
   */
  @XmlElement(name = "data", namespace = "")
  public UserAccountDTO getData() {
    // Returns null when the request carried no data element, so callers must check before reading
    // account fields.
    return _data;
  }

  /**
   * Sets account for data
   *
   * @param data UserAccountDTO object
   */
  public void setData(UserAccountDTO data) {
    // The reference is stored, not copied.
    this._data = data;
  }

}
