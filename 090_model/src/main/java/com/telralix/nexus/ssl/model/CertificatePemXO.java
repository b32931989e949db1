/*
 * Carries one PEM text in REST bodies; JAXB reads the field directly and Jackson names it value,
 * so both XML and JSON show a single value entry.
 */
package com.telralix.nexus.ssl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A certificate in PEM form, for REST purposes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "certificatePem", propOrder = {
    "value"
})
@XmlRootElement(name = "certificatePem")
public class CertificatePemXO
{
  @JsonProperty("value")
  protected String value;

  public String getValue() {
    return value;
  }

  public void setValue(final String value) {
    this.value = value;
  }
}
