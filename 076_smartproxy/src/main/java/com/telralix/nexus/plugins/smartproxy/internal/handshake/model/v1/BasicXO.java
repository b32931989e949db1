package com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base handshake request object.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Basic", propOrder = {
    "comment",
    "enabled",
    "trusted"
})
@XmlRootElement(name = "basic")
@XmlSeeAlso({
    // Listing HelloXO here, and ConnectXO in HelloXO, lets a JAXB context built from BasicXO also
    // bind hello and connect payloads to their own classes.
    HelloXO.class
})
public class BasicXO
{
  // The schema marks this as required, but nothing in this class checks it. An unset comment stays
  // null.
  @XmlElement(required = true)
  protected String comment;

  protected boolean enabled;

  // Boxed so an absent element stays null and is not read as false; enabled is primitive and
  // becomes false when absent.
  protected Boolean trusted;

  /**
   * Gets the value of the comment property.
   *
   * @return possible object is
   * {@link String }
   */
  public String getComment() {
    return comment;
  }

  /**
   * Sets the value of the comment property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setComment(String value) {
    this.comment = value;
  }

  /**
   * Gets the value of the enabled property.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets the value of the enabled property.
   */
  public void setEnabled(boolean value) {
    this.enabled = value;
  }

  /**
   * Gets the value of the trusted property.
   *
   * @return possible object is
   * {@link Boolean }
   */
  public Boolean isTrusted() {
    return trusted;
  }

  /**
   * Sets the value of the trusted property.
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public void setTrusted(Boolean value) {
    this.trusted = value;
  }

  // Fluent setters return this for chaining; subclasses override them to narrow the return type.
  public BasicXO withComment(String value) {
    setComment(value);
    return this;
  }

  public BasicXO withEnabled(boolean value) {
    setEnabled(value);
    return this;
  }

  public BasicXO withTrusted(Boolean value) {
    setTrusted(value);
    return this;
  }
}
