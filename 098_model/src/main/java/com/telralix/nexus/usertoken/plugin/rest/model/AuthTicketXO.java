/*
 * Carries one string value, t, as the authTicket root element, bound by JAXB through its fields
 * and by XStream through the alias; withT sets it and returns this for chaining.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Authentication ticket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "authTicket", propOrder = {"t"})
@XmlRootElement(name = "authTicket")
@XStreamAlias("authTicket")
public class AuthTicketXO {

  // Required, so schema validation rejects an authTicket element without it.
  @XmlElement(required = true)
  protected String t;

  public String getT() {
    return t;
  }

  public void setT(String value) {
    this.t = value;
  }

  public AuthTicketXO withT(String t) {
    setT(t);
    return this;
  }
}
