package com.telralix.nexus.licensing;

import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.plexus.appevents.AbstractEvent;

/**
 * Fired when a licence is installed or uninstalled; the sender is the licence manager, to ask for
 * the new licence.
 */
public class LicenseChangedEvent
    extends AbstractEvent<ProductLicenseManager>
{
  private final boolean licenseValid;

  public LicenseChangedEvent(final ProductLicenseManager licenseManager, final boolean licenseValid) {
    super(licenseManager);
    this.licenseValid = licenseValid;
  }

  public boolean isLicenseValid() {
    return licenseValid;
  }
}
