/*
 * Reports the enabled and noPopUps flags, in that order, as the status element; JAXB binds the
 * fields directly, and each with method sets one flag and returns this so calls can be chained.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Current status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "status", propOrder = {"enabled", "noPopUps"})
@XmlRootElement(name = "status")
@XStreamAlias("status")
public class StatusXO {

  // Both flags are primitives, so a new or partly read object reports false for any flag that was
  // not set.
  protected boolean enabled;

  protected boolean noPopUps;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    this.enabled = value;
  }

  public boolean isNoPopUps() {
    return noPopUps;
  }

  public void setNoPopUps(boolean value) {
    this.noPopUps = value;
  }

  public StatusXO withEnabled(boolean enabled) {
    setEnabled(enabled);
    return this;
  }

  public StatusXO withNoPopUps(boolean noPopUps) {
    setNoPopUps(noPopUps);
    return this;
  }
}
