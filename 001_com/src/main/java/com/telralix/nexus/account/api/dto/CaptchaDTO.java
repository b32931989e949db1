/*
 * Holds a captcha's resource URI, key and value as strings for JAXB binding. It has no root
 * element, so it is written and read only when nested, as the data or captcha element of the
 * wrapper types.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API CaptchaDTO object.
 */
@XmlType(name = "captcha", namespace = "")
public class CaptchaDTO
    implements Serializable
{
  private String _resourceURI;

  private String _key;

  private String _value;

  public CaptchaDTO() {
  }

  /**
   * JAXB reads this property through the annotated getter and restores it through the matching
   * setter.
   */
  @XmlElement(name = "resourceURI", namespace = "")
  public String getResourceURI() {
    return _resourceURI;
  }

  public void setResourceURI(String resourceURI) {
    this._resourceURI = resourceURI;
  }

  @XmlElement(name = "key", namespace = "")
  public String getKey() {
    return _key;
  }

  public void setKey(String key) {
    this._key = key;
  }

  @XmlElement(name = "value", namespace = "")
  public String getValue() {
    return _value;
  }

  public void setValue(String value) {
    this._value = value;
  }
}
