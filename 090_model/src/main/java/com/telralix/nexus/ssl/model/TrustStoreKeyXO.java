package com.telralix.nexus.ssl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Trust store key representation for REST purposes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "trustStoreKey", propOrder = {
    "enabled"
})
@XmlRootElement(name = "trustStoreKey")
public class TrustStoreKeyXO
{
  /**
   * Indicates whether the membership to a given trust store key is enabled.
   */
  @JsonProperty("enabled")
  protected boolean enabled;

  // Because the field is a primitive, it is false when the payload omits it.
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean value) {
    this.enabled = value;
  }

  // Sets the flag on this same object and returns it so calls can be chained; no copy is made.
  public TrustStoreKeyXO withEnabled(final boolean value) {
    this.setEnabled(value);
    return this;
  }
}
