/*
 * Wraps one sign-up user account under a data element so it can be handled as a standalone
 * signUpUserAccountRequest document. Unlike the sign-up request, it carries no captcha.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API SignUpUserAccountWrapperDTO object.
 */
@XmlRootElement(name = "signUpUserAccountRequest", namespace = "")
@XmlType(name = "signUpUserAccountWrapperDTO", namespace = "")
public class SignUpUserAccountWrapperDTO
    implements Serializable
{
  private SignUpUserAccountDTO _data;

  public SignUpUserAccountWrapperDTO() {
  }

  /**
   * Returns the held object itself, not a copy.
   */
  @XmlElement(name = "data", namespace = "")
  public SignUpUserAccountDTO getData() {
    return _data;
  }

  public void setData(SignUpUserAccountDTO data) {
    this._data = data;
  }
}
