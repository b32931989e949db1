/*
 * Carries one user token across the REST boundary, mapped field by field to XML by JAXB and to
 * JSON by Jackson. It holds the owner (userId, realm), the credential pair nameCode and passCode,
 * the creation and expiry dates, an expiry flag and who created the token. Each field has a plain
 * setter plus a with* variant that returns this, so instances are built by chaining. Nothing is
 * validated or derived; isExpired, for instance, is never computed from expires.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * User token data object for the REST API.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "userToken",
    propOrder = {"userId", "realm", "nameCode", "passCode", "created", "expires", "isExpired", "createdByUserId",
        "createdByRealm"}
)
@XmlRootElement(name = "userToken")
public class UserTokenXO
{
  @XmlElement
  @JsonProperty("userId")
  private String userId;

  @XmlElement
  @JsonProperty("realm")
  private String realm;

  // required = true affects the generated XML schema only; setNameCode accepts null without
  // complaint.
  @XmlElement(required = true)
  @JsonProperty("nameCode")
  private String nameCode;

  // With NON_NULL, Jackson leaves passCode out of the JSON entirely when it is null, so a response
  // omits the secret as long as it is not set.
  @XmlElement
  @JsonProperty("passCode")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String passCode;

  // The Date is marshalled through Iso8601DateAdapter with String as the XML-side type and
  // declared as xs:dateTime in the schema. Created is required there; expires below is not.
  @XmlElement(required = true, type = String.class)
  @XmlJavaTypeAdapter(Iso8601DateAdapter.class)
  @XmlSchemaType(name = "dateTime")
  @JsonProperty("created")
  private Date created;

  @XmlElement(type = String.class)
  @XmlJavaTypeAdapter(Iso8601DateAdapter.class)
  @XmlSchemaType(name = "dateTime")
  @JsonProperty("expires")
  private Date expires;

  // A boxed Boolean has three possible states: true, false, or null when never set.
  @XmlElement
  @JsonProperty("isExpired")
  private Boolean isExpired;

  // createdByUserId and createdByRealm are independent of userId and realm, since nothing here
  // ties the two pairs together.
  @XmlElement
  @JsonProperty("createdByUserId")
  private String createdByUserId;

  @XmlElement
  @JsonProperty("createdByRealm")
  private String createdByRealm;

  public String getNameCode() {
    return nameCode;
  }

  public void setNameCode(String value) {
    this.nameCode = value;
  }

  public String getPassCode() {
    return passCode;
  }

  public void setPassCode(String value) {
    this.passCode = value;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date value) {
    this.created = value;
  }

  // Chaining variants call the matching setter and return this, e.g. new
  // UserTokenXO().withNameCode(n).withCreated(d).
  public UserTokenXO withNameCode(String value) {
    setNameCode(value);
    return this;
  }

  public UserTokenXO withPassCode(String value) {
    setPassCode(value);
    return this;
  }

  public UserTokenXO withCreated(Date value) {
    setCreated(value);
    return this;
  }

  /**
   * Returns userId
   */
  public String getUserId() {
    return userId;
  }

  /**
   * Sets the value of userId
   */
  public void setUserId(String value) {
    this.userId = value;
  }

  public UserTokenXO withUserId(String value) {
    setUserId(value);
    return this;
  }

  /**
   * Returns realm
   */
  public String getRealm() {
    return realm;
  }

  /**
   * Sets the value of realm
   */
  public void setRealm(String value) {
    this.realm = value;
  }

  public UserTokenXO withRealm(String value) {
    setRealm(value);
    return this;
  }

  /**
   * Returns expires
   */
  public Date getExpires() {
    return expires;
  }

  /**
   * Sets the value of expires
   */
  public void setExpires(Date value) {
    this.expires = value;
  }

  public UserTokenXO withExpires(Date value) {
    setExpires(value);
    return this;
  }

  /**
   * Returns isExpired
   */
  public Boolean getIsExpired() {
    return isExpired;
  }

  /**
   * Sets the value of isExpired
   */
  public void setIsExpired(Boolean value) {
    this.isExpired = value;
  }

  public UserTokenXO withIsExpired(Boolean value) {
    setIsExpired(value);
    return this;
  }

  /**
   * Returns createdByUserId
   */
  public String getCreatedByUserId() {
    return createdByUserId;
  }

  /**
   * Sets the value of createdByUserId
   */
  public void setCreatedByUserId(String value) {
    this.createdByUserId = value;
  }

  public UserTokenXO withCreatedByUserId(String value) {
    setCreatedByUserId(value);
    return this;
  }

  /**
   * Returns createdByRealm
   */
  public String getCreatedByRealm() {
    return createdByRealm;
  }

  /**
   * Sets the value of createdByRealm
   */
  public void setCreatedByRealm(String value) {
    this.createdByRealm = value;
  }

  public UserTokenXO withCreatedByRealm(String value) {
    setCreatedByRealm(value);
    return this;
  }
}
