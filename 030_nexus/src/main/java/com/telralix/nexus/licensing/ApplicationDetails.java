/*
 * Holds the texts and links an edition's status source shows, as sixteen independent string
 * properties with plain getters and setters. Nothing here checks, trims or escapes a value: each
 * getter returns exactly what its setter last stored, and every property is null until set. A
 * caller building the texts must therefore fill or tolerate each one. An edition's status source
 * returns one of these from getApplicationDetails.
 */
package com.telralix.nexus.licensing;

/**
 * The texts an edition's status source shows: names and short names of the edition when licensed,
 * unlicensed or on trial, the suffixes appended to the licence text (HTML) and the vendor links.
 */
public class ApplicationDetails
{
  private String applicationName;

  private String editionLong;

  private String editionShort;

  /**
   * The three URL properties are kept as plain strings with no URL parsing, so a malformed link is
   * accepted here.
   */
  private String attributionsURL;

  private String purchaseURL;

  private String userLicenseURL;

  /**
   * The suffix properties hold HTML according to the class comment; markup is stored as given,
   * without escaping.
   */
  private String freeOssSuffix;

  private String licensedRenewSuffix;

  private String licensedSuffix;

  private String licensePrefix;

  /**
   * The unlicensed group and the trial group each have a name, a short name and a suffix, parallel
   * to the licensed editionLong, editionShort and licensedSuffix.
   */
  private String unlicensedName;

  private String unlicensedShortName;

  private String unlicensedSuffix;

  private String trialName;

  private String trialShortName;

  private String trialSuffix;

  /**
   * Getters return the stored String reference; String is immutable, so callers cannot change the
   * stored text through it.
   */
  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(final String applicationName) {
    this.applicationName = applicationName;
  }

  public String getEditionLong() {
    return editionLong;
  }

  public void setEditionLong(final String editionLong) {
    this.editionLong = editionLong;
  }

  public String getEditionShort() {
    return editionShort;
  }

  public void setEditionShort(final String editionShort) {
    this.editionShort = editionShort;
  }

  public String getAttributionsURL() {
    return attributionsURL;
  }

  public void setAttributionsURL(final String attributionsURL) {
    this.attributionsURL = attributionsURL;
  }

  public String getPurchaseURL() {
    return purchaseURL;
  }

  public void setPurchaseURL(final String purchaseURL) {
    this.purchaseURL = purchaseURL;
  }

  public String getUserLicenseURL() {
    return userLicenseURL;
  }

  public void setUserLicenseURL(final String userLicenseURL) {
    this.userLicenseURL = userLicenseURL;
  }

  public String getFreeOssSuffix() {
    return freeOssSuffix;
  }

  public void setFreeOssSuffix(final String freeOssSuffix) {
    this.freeOssSuffix = freeOssSuffix;
  }

  public String getLicensedRenewSuffix() {
    return licensedRenewSuffix;
  }

  public void setLicensedRenewSuffix(final String licensedRenewSuffix) {
    this.licensedRenewSuffix = licensedRenewSuffix;
  }

  public String getLicensedSuffix() {
    return licensedSuffix;
  }

  public void setLicensedSuffix(final String licensedSuffix) {
    this.licensedSuffix = licensedSuffix;
  }

  public String getLicensePrefix() {
    return licensePrefix;
  }

  public void setLicensePrefix(final String licensePrefix) {
    this.licensePrefix = licensePrefix;
  }

  public String getUnlicensedName() {
    return unlicensedName;
  }

  public void setUnlicensedName(final String unlicensedName) {
    this.unlicensedName = unlicensedName;
  }

  public String getUnlicensedShortName() {
    return unlicensedShortName;
  }

  public void setUnlicensedShortName(final String unlicensedShortName) {
    this.unlicensedShortName = unlicensedShortName;
  }

  public String getUnlicensedSuffix() {
    return unlicensedSuffix;
  }

  public void setUnlicensedSuffix(final String unlicensedSuffix) {
    this.unlicensedSuffix = unlicensedSuffix;
  }

  public String getTrialName() {
    return trialName;
  }

  public void setTrialName(final String trialName) {
    this.trialName = trialName;
  }

  public String getTrialShortName() {
    return trialShortName;
  }

  public void setTrialShortName(final String trialShortName) {
    this.trialShortName = trialShortName;
  }

  public String getTrialSuffix() {
    return trialSuffix;
  }

  public void setTrialSuffix(final String trialSuffix) {
    this.trialSuffix = trialSuffix;
  }
}
