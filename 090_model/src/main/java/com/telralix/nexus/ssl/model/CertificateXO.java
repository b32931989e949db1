/*
 * Bean for certificate details in REST bodies, bound by JAXB through its fields and by Jackson
 * through the matching property names; propOrder fixes the order of elements in XML output.
 */
package com.telralix.nexus.ssl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Certificate details, for REST purposes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "certificate", propOrder = {
    "fingerprint", "subjectCommonName", "issuerCommonName", "expiresOn", "pem"
})
@XmlRootElement(name = "certificate")
public class CertificateXO
{
  // Fingerprint, names and PEM are strings that stay null until set, while expiresOn is a
  // primitive and reads 0 when never set.
  @JsonProperty("fingerprint")
  protected String fingerprint;

  @JsonProperty("subjectCommonName")
  protected String subjectCommonName;

  @JsonProperty("issuerCommonName")
  protected String issuerCommonName;

  /**
   * Milliseconds since the epoch.
   */
  @JsonProperty("expiresOn")
  protected long expiresOn;

  // The PEM travels beside the summary fields, so a client gets the full certificate and its
  // details in one object.
  @JsonProperty("pem")
  protected String pem;

  public String getFingerprint() {
    return fingerprint;
  }

  public void setFingerprint(final String fingerprint) {
    this.fingerprint = fingerprint;
  }

  public String getSubjectCommonName() {
    return subjectCommonName;
  }

  public void setSubjectCommonName(final String subjectCommonName) {
    this.subjectCommonName = subjectCommonName;
  }

  public String getIssuerCommonName() {
    return issuerCommonName;
  }

  public void setIssuerCommonName(final String issuerCommonName) {
    this.issuerCommonName = issuerCommonName;
  }

  public long getExpiresOn() {
    return expiresOn;
  }

  public void setExpiresOn(final long expiresOn) {
    this.expiresOn = expiresOn;
  }

  public String getPem() {
    return pem;
  }

  public void setPem(final String pem) {
    this.pem = pem;
  }
}
