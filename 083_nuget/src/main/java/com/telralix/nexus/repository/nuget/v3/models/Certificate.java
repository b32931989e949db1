/*
 * A Jackson bean of six fields with getters and setters that only copy values. Fields missing from
 * the JSON stay null, and fields the JSON has but the class lacks are skipped. No field starts
 * with a value, so every getter may return null.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A repository signing certificate: where to download it, its fingerprints and validity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Certificate
{
  private String contentUrl;

  /**
   * Keys and values are kept exactly as the JSON gives them, with no check.
   */
  private Map<String, String> fingerprints;

  private String subject;

  private String issuer;

  /**
   * Both validity bounds are raw strings, so nothing here parses or compares them as dates.
   */
  private String notBefore;

  private String notAfter;

  public String getContentUrl() {
    return contentUrl;
  }

  public void setContentUrl(final String contentUrl) {
    this.contentUrl = contentUrl;
  }

  public Map<String, String> getFingerprints() {
    return fingerprints;
  }

  public void setFingerprints(final Map<String, String> fingerprints) {
    this.fingerprints = fingerprints;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(final String subject) {
    this.subject = subject;
  }

  public String getIssuer() {
    return issuer;
  }

  public void setIssuer(final String issuer) {
    this.issuer = issuer;
  }

  public String getNotBefore() {
    return notBefore;
  }

  public void setNotBefore(final String notBefore) {
    this.notBefore = notBefore;
  }

  public String getNotAfter() {
    return notAfter;
  }

  public void setNotAfter(final String notAfter) {
    this.notAfter = notAfter;
  }
}
