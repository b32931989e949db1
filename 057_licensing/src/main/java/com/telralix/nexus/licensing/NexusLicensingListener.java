/*
 * Turns license manager callbacks into application events: installs and uninstalls both go through
 * licenseChanged, which builds one event per call and hands it to the injected multicaster.
 */
package com.telralix.nexus.licensing;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.product.LicensingListener;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.plexus.appevents.ApplicationEventMulticaster;

/**
 * Forwards license changes to the application event listeners as {@link LicenseChangedEvent}s.
 */
@Named
@Singleton
public class NexusLicensingListener
    implements LicensingListener
{
  /**
   * Set by field injection after construction, so no callback can run usefully before injection.
   */
  @Inject
  private ApplicationEventMulticaster applicationEventMulticaster;

  @Override
  public void licenseChanged(final ProductLicenseManager licenseManager, final boolean validLicense) {
    // The event carries the manager and flag unchanged, so listeners see exactly what the callback
    // reported.
    LicenseChangedEvent evt = new LicenseChangedEvent(licenseManager, validLicense);
    applicationEventMulticaster.notifyEventListeners(evt);
  }

  /**
   * An install is reported as a valid license without inspecting the license itself.
   */
  public void licenseInstalled(ProductLicenseManager licenseManager) {
    licenseChanged(licenseManager, true);
  }

  @Override
  public void licenseUninstalled(final ProductLicenseManager licenseManager) {
    // An uninstall is reported as invalid.
    licenseChanged(licenseManager, false);
  }
}
