package com.telralix.nexus.clm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every mapped field must appear in propOrder, or JAXB rejects the class when building the
 * context; the list also fixes XML element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clmConfiguration", propOrder = {
    "url",
    "timeout",
    "properties",
    "enabled",
    "username",
    "password",
    "authenticationType"
})
@XmlRootElement(name = "clmConfiguration")
public class ClmConfigurationXO
{

  // required only shapes the generated schema; unmarshalled objects can still hold a null url.
  @XmlElement(required = true)
  @JsonProperty("url")
  protected String url;

  // Boxed types let null mean "not supplied" instead of 0 or false.
  @JsonProperty("timeout")
  protected Integer timeout;

  @XmlElement(required = true)
  @JsonProperty("properties")
  protected String properties;

  @JsonProperty("enabled")
  protected Boolean enabled;

  @JsonProperty("username")
  protected String username;

  @JsonProperty("password")
  protected String password;

  // JAXB applies USER only to an empty element; an omitted element, or JSON without the key,
  // leaves this null.
  @XmlElement(defaultValue = "USER")
  @JsonProperty("authenticationType")
  protected ClmAuthenticationTypeXO authenticationType;

  // JAXB and Jackson both need this no-arg constructor to create instances before filling fields.
  public ClmConfigurationXO() {
    // nop
  }

  /**
   * Gets the value of the url property.
   *
   * @return possible object is {@link String }
   */
  public String getUrl() {
    return url;
  }

  /**
   * Sets the value of the url property.
   *
   * @param value allowed object is {@link String }
   */
  public void setUrl(String value) {
    this.url = value;
  }

  /**
   * Gets the value of the timeout property.
   *
   * @return possible object is {@link Integer }
   */
  public Integer getTimeout() {
    return timeout;
  }

  /**
   * Sets the value of the timeout property.
   *
   * @param value allowed object is {@link Integer }
   */
  public void setTimeout(Integer value) {
    this.timeout = value;
  }

  /**
   * Gets the value of the properties property.
   *
   * @return possible object is {@link String }
   */
  public String getProperties() {
    return properties;
  }

  /**
   * Sets the value of the properties property.
   *
   * @param value allowed object is {@link String }
   */
  public void setProperties(String value) {
    this.properties = value;
  }

  /**
   * Gets the value of the enabled property.
   *
   * @return possible object is {@link Boolean }
   */
  public Boolean getEnabled() {
    return enabled;
  }

  /**
   * Sets the value of the enabled property.
   *
   * @param value allowed object is {@link Boolean }
   */
  public void setEnabled(Boolean value) {
    this.enabled = value;
  }

  /**
   * Gets the value of the username property.
   *
   * @return possible object is {@link String }
   */
  public String getUsername() {
    return username;
  }

  /**
   * Sets the value of the username property.
   *
   * @param value allowed object is {@link String }
   */
  public void setUsername(String value) {
    this.username = value;
  }

  /**
   * Gets the value of the password property.
   *
   * @return possible object is {@link String }
   */
  public String getPassword() {
    return password;
  }

  /**
   * Sets the value of the password property.
   *
   * @param value allowed object is {@link String }
   */
  public void setPassword(String value) {
    this.password = value;
  }

  /**
   * Gets the value of the authenticationType property.
   *
   * @return possible object is {@link ClmAuthenticationTypeXO }
   */
  public ClmAuthenticationTypeXO getAuthenticationType() {
    return authenticationType;
  }

  /**
   * Sets the value of the authenticationType property.
   *
   * @param value allowed object is {@link ClmAuthenticationTypeXO }
   */
  public void setAuthenticationType(ClmAuthenticationTypeXO value) {
    this.authenticationType = value;
  }

  // The with* methods change this instance and return it, so chained calls build one object rather
  // than copies.
  public ClmConfigurationXO withUrl(final String value) {
    setUrl(value);
    return this;
  }

  public ClmConfigurationXO withTimeout(final Integer value) {
    setTimeout(value);
    return this;
  }

  public ClmConfigurationXO withProperties(final String value) {
    setProperties(value);
    return this;
  }

  public ClmConfigurationXO withEnabled(final Boolean value) {
    setEnabled(value);
    return this;
  }

  public ClmConfigurationXO withUsername(final String value) {
    setUsername(value);
    return this;
  }

  public ClmConfigurationXO withPassword(final String value) {
    setPassword(value);
    return this;
  }

  public ClmConfigurationXO withAuthenticationType(final ClmAuthenticationTypeXO value) {
    setAuthenticationType(value);
    return this;
  }
}
