package com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Final handshake payload. In the XML, the BasicXO fields come first, then the HelloXO fields,
 * then uri, token and signature.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Connect", propOrder = {
    "uri",
    "token",
    "signature"
})
@XmlRootElement(name = "connect")
public class ConnectXO
    extends HelloXO
{
  // The schema marks this as required, but nothing here checks it. An unset uri, token or
  // signature stays null.
  @XmlElement(required = true)
  protected String uri;

  /**
   * Connection token.
   */
  @XmlElement(required = true)
  protected String token;

  /**
   * Connection signature.
   */
  @XmlElement(required = true)
  protected String signature;

  /**
   * Gets the value of the uri property.
   *
   * @return possible object is
   * {@link String }
   */
  public String getUri() {
    return uri;
  }

  /**
   * Sets the value of the uri property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setUri(String value) {
    this.uri = value;
  }

  /**
   * Gets the value of the token property.
   *
   * @return possible object is
   * {@link String }
   */
  public String getToken() {
    return token;
  }

  /**
   * Sets the value of the token property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setToken(String value) {
    this.token = value;
  }

  /**
   * Gets the value of the signature property.
   *
   * @return possible object is
   * {@link String }
   */
  public String getSignature() {
    return signature;
  }

  /**
   * Sets the value of the signature property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setSignature(String value) {
    this.signature = value;
  }

  // Each with* setter returns this. The overrides below narrow the inherited setters to ConnectXO,
  // so a chain started here keeps access to withUri, withToken and withSignature.
  public ConnectXO withUri(String value) {
    setUri(value);
    return this;
  }

  public ConnectXO withToken(String value) {
    setToken(value);
    return this;
  }

  public ConnectXO withSignature(String value) {
    setSignature(value);
    return this;
  }

  // Coerce return types

  @Override
  public ConnectXO withRepository(String value) {
    setRepository(value);
    return this;
  }

  // For example, new ConnectXO().withNode(n).withToken(t) compiles only because this override
  // returns ConnectXO rather than HelloXO.
  @Override
  public ConnectXO withNode(String value) {
    setNode(value);
    return this;
  }

  @Override
  public ConnectXO withCertificate(String value) {
    setCertificate(value);
    return this;
  }

  @Override
  public ConnectXO withComment(String value) {
    setComment(value);
    return this;
  }

  @Override
  public ConnectXO withEnabled(boolean value) {
    setEnabled(value);
    return this;
  }

  @Override
  public ConnectXO withTrusted(Boolean value) {
    setTrusted(value);
    return this;
  }
}
