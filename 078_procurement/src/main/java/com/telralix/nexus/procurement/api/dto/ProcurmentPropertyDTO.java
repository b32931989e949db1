/*
 * Holds one key and value string pair as a serializable value that JAXB writes as key and value
 * elements in no namespace.
 */
package com.telralix.nexus.procurement.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Key/value pair.
 *
 */
@XmlType(name = "procurmentPropertyDTO", namespace = "")
public class ProcurmentPropertyDTO
    implements Serializable
{
  private String _key;

  private String _value;

  public ProcurmentPropertyDTO() {
  }

  /**
   * Stores both arguments as given, so a null key or value is kept and later returned unchanged.
   */
  public ProcurmentPropertyDTO(String key, String value) {
    this._key = key;
    this._value = value;
  }

  @XmlElement(name = "key", namespace = "")
  public String getKey() {
    return _key;
  }

  public void setKey(String _key) {
    this._key = _key;
  }

  @XmlElement(name = "value", namespace = "")
  public String getValue() {
    return _value;
  }

  public void setValue(String _value) {
    this._value = _value;
  }
}
