package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * UserAccountDTO object
 */
@XmlType(name = "userAccount", namespace = "")
public class UserAccountDTO
    implements Serializable
{

  /**
   * id
   */
  private String _id;

  /**
   * name of the user
   */
  private String _name;

  /**
   * email for user.
   */
  private String _email;

  /**
   * password
   */
  private String _password;

  /**
   * resource URI
   */
  private String _resourceURI;

  /**
   * old password
   */
  private String _oldPassword;

  /**
   * returns id as string.
   *
   * @return id id
   */
  @XmlElement(name = "id", namespace = "")
  public String getId() {
    // This type has no root element, so it is only bound when nested, as userAccount or data in
    // the wrapper types.
    return _id;
  }

  /**
   * sets id
   *
   * @param id id
   */
  public void setId(String id) {
    this._id = id;
  }

  /**
   * Returns name of the user
   *
   * @return name name
   */
  @XmlElement(name = "name", namespace = "")
  public String getName() {
    return _name;
  }

  /**
   * Sets name of the user
   *
   * @param name name
   */
  public void setName(String name) {
    this._name = name;
  }

  /**
   * Returns email of the user
   *
   * @return email email
   */
  @XmlElement(name = "email", namespace = "")
  public String getEmail() {
    return _email;
  }

  /**
   * sets email of the user
   *
   * @param email email
   */
  public void setEmail(String email) {
    this._email = email;
  }

  /**
   * returns password
   *
   * @return password password
   */
  @XmlElement(name = "password", namespace = "")
  public String getPassword() {
    // Marshalled as plain element text like every other field. This is null when no password
    // element was sent.
    return _password;
  }

  /**
   * sets password.
   *
   * @param password password
   */
  public void setPassword(String password) {
    this._password = password;
  }

  /**
   * returns resource URI
   *
   * @return resourceURI resource URI
   */
  @XmlElement(name = "resourceURI", namespace = "")
  public String getResourceURI() {
    // Every field is a nullable String, and this class does no validation or trimming, so callers
    // must check the values.
    return _resourceURI;
  }

  /**
   * sets resource URI
   *
   * @param resourceURI resource URI
   */
  public void setResourceURI(String resourceURI) {
    this._resourceURI = resourceURI;
  }

  /**
   * returns old password
   *
   * @return oldPassword old password
   */
  @XmlElement(name = "oldPassword", namespace = "")
  public String getOldPassword() {
    return _oldPassword;
  }

  /**
   * sets old password
   *
   * @param password old password
   */
  public void setOldPassword(String password) {
    // The parameter is named password, but it sets only the old-password field.
    this._oldPassword = password;
  }
}
