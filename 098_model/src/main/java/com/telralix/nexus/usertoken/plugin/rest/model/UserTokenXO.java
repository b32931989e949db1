/*
 * Carries a user token's name code, pass code and creation time as the userToken element, in that
 * order. JAXB binds the fields, converting created through Adapter1 to a dateTime string. Each
 * with method sets one field and returns this for fluent building.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3._2001.xmlschema.Adapter1;

/**
 * User Token.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userToken", propOrder = {"nameCode", "passCode", "created"})
@XmlRootElement(name = "userToken")
@XStreamAlias("userToken")
public class UserTokenXO {

  // Both codes are required elements, so schema validation rejects a token missing either one.
  @XmlElement(required = true)
  protected String nameCode;

  @XmlElement(required = true)
  protected String passCode;

  // Unlike the status type, not nillable, so the schema expects every token to carry a creation
  // time.
  @XmlElement(required = true, type = String.class)
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "dateTime")
  protected Date created;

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

  public UserTokenXO withNameCode(String nameCode) {
    setNameCode(nameCode);
    return this;
  }

  public UserTokenXO withPassCode(String passCode) {
    setPassCode(passCode);
    return this;
  }

  public UserTokenXO withCreated(Date created) {
    setCreated(created);
    return this;
  }
}
