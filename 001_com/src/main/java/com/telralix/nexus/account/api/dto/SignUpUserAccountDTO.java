/*
 * Extends the base user account with a password, an old password and a resource URI, so one
 * element carries identity, contact and credential fields together. It has no root element and
 * appears nested in the sign-up request and wrapper types.
 */
package com.telralix.nexus.account.api.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.UserAccount;

/**
 * Nexus Module Account REST API SignUpUserAccountDTO object.
 */
@XmlType(name = "signUpUserAccount", namespace = "")
public class SignUpUserAccountDTO
    extends UserAccount
{
  /**
   * Passwords are stored as the given strings; nothing here hashes, checks or clears them.
   */
  private String _password;

  private String _resourceURI;

  private String _oldPassword;

  public SignUpUserAccountDTO() {
  }

  @XmlElement(name = "password", namespace = "")
  public String getPassword() {
    return _password;
  }

  public void setPassword(String password) {
    this._password = password;
  }

  @XmlElement(name = "resourceURI", namespace = "")
  public String getResourceURI() {
    return _resourceURI;
  }

  public void setResourceURI(String resourceURI) {
    this._resourceURI = resourceURI;
  }

  @XmlElement(name = "oldPassword", namespace = "")
  public String getOldPassword() {
    return _oldPassword;
  }

  public void setOldPassword(String oldPassword) {
    this._oldPassword = oldPassword;
  }
}
