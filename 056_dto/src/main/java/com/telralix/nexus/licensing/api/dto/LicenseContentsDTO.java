/*
 * Holds one license's details (the contact fields, validity dates, type, user counts, service URL
 * and fingerprint) as a JAXB bean nested as the data of LicenseContentResponseDTO. Each private
 * field maps through its annotated getter to an unqualified element of the same name, and its
 * setter lets JAXB fill it on unmarshal. Every value is kept as raw text with no parsing or
 * checks.
 */
package com.telralix.nexus.licensing.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "licenseContents", namespace = "")
public class LicenseContentsDTO
    implements Serializable
{
  private String _contactCountry;

  private String _contactEmail;

  private String _contactPhone;

  private String _contactCompany;

  private String _contactName;

  /**
   * Dates are plain strings, so the format is whatever the sender writes; nothing here compares
   * the effective and expiration dates.
   */
  private String _effectiveDate;

  private String _expirationDate;

  private String _licenseType;

  /**
   * User counts are strings too; comparing the licensed count to the maximum needs parsing by the
   * caller, and any non-numeric text passes through unchanged.
   */
  private String _licensedUserCount;

  private String _maxLicensedUsers;

  private String _licenseServiceUrl;

  /**
   * Stored and returned as given; this class neither computes nor verifies it.
   */
  private String _fingerprint;

  /**
   * Annotations sit on the getters, so element names come from these rather than the underscored
   * field names; a null value leaves its element out.
   */
  @XmlElement(name = "contactCountry", namespace = "")
  public String getContactCountry() {
    return _contactCountry;
  }

  public void setContactCountry(final String contactCountry) {
    _contactCountry = contactCountry;
  }

  @XmlElement(name = "contactEmail", namespace = "")
  public String getContactEmail() {
    return _contactEmail;
  }

  public void setContactEmail(final String contactEmail) {
    _contactEmail = contactEmail;
  }

  @XmlElement(name = "contactPhone", namespace = "")
  public String getContactPhone() {
    return _contactPhone;
  }

  public void setContactPhone(final String contactPhone) {
    _contactPhone = contactPhone;
  }

  @XmlElement(name = "contactCompany", namespace = "")
  public String getContactCompany() {
    return _contactCompany;
  }

  public void setContactCompany(final String contactCompany) {
    _contactCompany = contactCompany;
  }

  @XmlElement(name = "contactName", namespace = "")
  public String getContactName() {
    return _contactName;
  }

  public void setContactName(final String contactName) {
    _contactName = contactName;
  }

  @XmlElement(name = "effectiveDate", namespace = "")
  public String getEffectiveDate() {
    return _effectiveDate;
  }

  public void setEffectiveDate(final String effectiveDate) {
    _effectiveDate = effectiveDate;
  }

  @XmlElement(name = "expirationDate", namespace = "")
  public String getExpirationDate() {
    return _expirationDate;
  }

  public void setExpirationDate(final String expirationDate) {
    _expirationDate = expirationDate;
  }

  @XmlElement(name = "licenseType", namespace = "")
  public String getLicenseType() {
    return _licenseType;
  }

  public void setLicenseType(final String licenseType) {
    _licenseType = licenseType;
  }

  @XmlElement(name = "licensedUserCount", namespace = "")
  public String getLicensedUserCount() {
    return _licensedUserCount;
  }

  public void setLicensedUserCount(final String licensedUserCount) {
    _licensedUserCount = licensedUserCount;
  }

  @XmlElement(name = "maxLicensedUsers", namespace = "")
  public String getMaxLicensedUsers() {
    return _maxLicensedUsers;
  }

  public void setMaxLicensedUsers(final String maxLicensedUsers) {
    _maxLicensedUsers = maxLicensedUsers;
  }

  @XmlElement(name = "licenseServiceUrl", namespace = "")
  public String getLicenseServiceUrl() {
    return _licenseServiceUrl;
  }

  public void setLicenseServiceUrl(final String licenseServiceUrl) {
    _licenseServiceUrl = licenseServiceUrl;
  }

  @XmlElement(name = "fingerprint", namespace = "")
  public String getFingerprint() {
    return _fingerprint;
  }

  public void setFingerprint(final String fingerprint) {
    _fingerprint = fingerprint;
  }
}
