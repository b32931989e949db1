package com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Initial handshake request object.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Hello", propOrder = {
    "repository",
    "node",
    "certificate"
})
@XmlRootElement(name = "hello")
@XmlSeeAlso({
    // Listing ConnectXO lets a context created from HelloXO, or from BasicXO through its own list,
    // also know the connect type.
    ConnectXO.class
})
public class HelloXO
    extends BasicXO
{
  // In the XML, the inherited comment, enabled and trusted come first. After them come repository,
  // node and certificate, as propOrder lists them.
  @XmlElement(required = true)
  protected String repository;

  /**
   * Server node id.
   */
  @XmlElement(required = true)
  protected String node;

  /**
   * Server certificate.
   */
  @XmlElement(required = true)
  protected String certificate;

  /**
   * Gets the value of the repository property.
   *
   * @return possible object is
   * {@link String }
   */
  public String getRepository() {
    return repository;
  }

  /**
   * Sets the value of the repository property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setRepository(String value) {
    this.repository = value;
  }

  /**
   * Gets the value of the node property.
   *
   * @return possible object is
   * {@link String }
   */
  public String getNode() {
    return node;
  }

  /**
   * Sets the value of the node property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setNode(String value) {
    this.node = value;
  }

  /**
   * Gets the value of the certificate property.
   *
   * @return possible object is
   * {@link String }
   */
  public String getCertificate() {
    return certificate;
  }

  /**
   * Sets the value of the certificate property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setCertificate(String value) {
    this.certificate = value;
  }

  // These setters return this. ConnectXO overrides them again to keep its own type in a chain.
  public HelloXO withRepository(String value) {
    setRepository(value);
    return this;
  }

  public HelloXO withNode(String value) {
    setNode(value);
    return this;
  }

  public HelloXO withCertificate(String value) {
    setCertificate(value);
    return this;
  }

  // Coerce return types

  @Override
  public HelloXO withComment(String value) {
    setComment(value);
    return this;
  }

  // These overrides keep a chain typed as HelloXO. For example, withEnabled(true).withNode(n)
  // would not compile against the BasicXO return type.
  @Override
  public HelloXO withEnabled(boolean value) {
    setEnabled(value);
    return this;
  }

  @Override
  public HelloXO withTrusted(Boolean value) {
    setTrusted(value);
    return this;
  }
}
