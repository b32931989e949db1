/*
 * Holds one enabled flag for an account's status. As a primitive boolean, it is false until set.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API UserAccountStatusDTO object.
 */

@XmlType(name = "userAccountStatus", namespace = "")
public class UserAccountStatusDTO
  implements Serializable
{
  private boolean _enabled;

  public UserAccountStatusDTO() {
  }

  /**
   * This getter and isEnabled both read the same field; the element mapping is declared only here.
   */
  @XmlElement(name = "enabled", namespace = "")
  public boolean getEnabled() {
    return _enabled;
  }

  public boolean isEnabled() {
    return _enabled;
  }

  public void setEnabled(boolean enabled) {
    this._enabled = enabled;
  }   
}
