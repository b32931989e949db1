package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * UserAccountResponseDTO object
 */
@XmlType(name = "userAccountResponseDTO", namespace = "")
@XmlRootElement(name = "userAccountResponse", namespace = "")
public class UserAccountResponseDTO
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
    // Uses the same data element name as the request wrapper, so one UserAccountDTO shape serves
    // both directions.
    return _data;
  }

  /**
   * Sets account for data
   *
   * @param account UserAccountDTO object
   */
  public void setData(UserAccountDTO account) {
    // Passing null leaves the marshalled output without a data element.
    this._data = account;
  }

}
