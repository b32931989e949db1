package com.telralix.nexus.crowd.internal.ui;

/**
 * Crowd state of the UI: whether the licence covers Crowd.
 */
public class CrowdStateXO
{
  private final boolean licenseValid;

  public CrowdStateXO(final boolean licenseValid) {
    this.licenseValid = licenseValid;
  }

  public boolean isLicenseValid() {
    return licenseValid;
  }
}
