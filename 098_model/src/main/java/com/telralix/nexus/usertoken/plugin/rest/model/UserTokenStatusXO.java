/*
 * Reports whether a user token is provisioned and when it was created, as the userTokenStatus
 * element. The creation time is a Date in Java but a dateTime string in XML, converted by
 * Adapter1. The with methods chain by returning this.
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
 * User Token status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userTokenStatus", propOrder = {"provisioned", "created"})
@XmlRootElement(name = "userTokenStatus")
@XStreamAlias("userTokenStatus")
public class UserTokenStatusXO {

  protected boolean provisioned;

  // Nillable, so a status without a creation date is written as an explicit nil element; the
  // String type names the XML side, which Adapter1 turns into this Date.
  @XmlElement(required = true, type = String.class, nillable = true)
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "dateTime")
  protected Date created;

  public boolean isProvisioned() {
    return provisioned;
  }

  public void setProvisioned(boolean value) {
    this.provisioned = value;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date value) {
    this.created = value;
  }

  public UserTokenStatusXO withProvisioned(boolean provisioned) {
    setProvisioned(provisioned);
    return this;
  }

  public UserTokenStatusXO withCreated(Date created) {
    setCreated(created);
    return this;
  }
}
