/*
 * Holds a licence key and its fingerprint, both set by setLicenseKey, and derives the licence
 * state from them. It counts as installed when a key is set and as valid when the fingerprinter
 * returned a fingerprint. Subclasses supply the fingerprinter and feature list and decide when to
 * set the key.
 */
package com.telralix.nexus.licensing.ext;

import java.util.List;
import java.util.Map;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.util.LicenseFingerprinter;
import org.sonatype.nexus.common.app.ApplicationLicense;

/**
 * The licence of an edition that requires one, read from the installed licence key. A key counts as valid only
 * when the licensing library recognises it, i.e. gives it a fingerprint.
 */
public abstract class AbstractApplicationLicense
    implements ApplicationLicense
{
  private final LicenseFingerprinter fingerprinter;

  private final List<Feature> availableFeatures;

  /**
   * Volatile, so a key set by one thread is seen by others calling the state methods without
   * locking.
   */
  private volatile String licenseKey;

  private volatile String fingerprint;

  protected AbstractApplicationLicense(final LicenseFingerprinter fingerprinter, final List<Feature> availableFeatures)
  {
    this.fingerprinter = fingerprinter;
    this.availableFeatures = availableFeatures;
  }

  protected void setLicenseKey(final String licenseKey) {
    this.licenseKey = licenseKey;
    // A null key clears both fields; otherwise validity rests on calculate returning a non-null
    // fingerprint.
    this.fingerprint = licenseKey == null ? null : fingerprinter.calculate(licenseKey);
  }

  @Override
  public boolean isRequired() {
    return true;
  }

  @Override
  public boolean isInstalled() {
    return licenseKey != null;
  }

  @Override
  public boolean isValid() {
    return fingerprint != null;
  }

  @Override
  public boolean isExpired() {
    return false;
  }

  @Override
  public boolean isEvaluation() {
    return false;
  }

  @Override
  public Map<String, Object> getAttributes() {
    // E.g. a valid licence with one feature of id "NexusProfessional" gives
    // {features=[NexusProfessional]}; an invalid or missing key gives an empty map.
    return isValid() ? Map.of("features", availableFeatures.stream().map(Feature::getId).toList()) : Map.of();
  }

  @Override
  public String getFingerprint() {
    return fingerprint;
  }
}
