/*
 * Holds the user token settings, sent and received as the settings element with children in the
 * order enabled, protectContent, realmConfigured. JAXB reads and writes the fields directly, so
 * the getters and setters play no part in binding. Each with method calls its setter and returns
 * this for chained building.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * User Token settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "settings", propOrder = {"enabled", "protectContent", "realmConfigured"})
@XmlRootElement(name = "settings")
@XStreamAlias("settings")
public class SettingsXO {

  // Primitive, so an element missing on unmarshal leaves the flag at false.
  protected boolean enabled;

  protected boolean protectContent;

  // Boxed and nillable, so null is written as an explicit nil element rather than dropped, which
  // keeps the required element present and tells an unknown value apart from false.
  @XmlElement(required = true, type = Boolean.class, nillable = true)
  protected Boolean realmConfigured;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    this.enabled = value;
  }

  public boolean isProtectContent() {
    return protectContent;
  }

  public void setProtectContent(boolean value) {
    this.protectContent = value;
  }

  public Boolean isRealmConfigured() {
    return realmConfigured;
  }

  public void setRealmConfigured(Boolean value) {
    this.realmConfigured = value;
  }

  public SettingsXO withEnabled(boolean enabled) {
    setEnabled(enabled);
    return this;
  }

  public SettingsXO withProtectContent(boolean protectContent) {
    setProtectContent(protectContent);
    return this;
  }

  public SettingsXO withRealmConfigured(Boolean realmConfigured) {
    setRealmConfigured(realmConfigured);
    return this;
  }
}
