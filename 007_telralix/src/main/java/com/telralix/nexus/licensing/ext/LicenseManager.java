/*
 * Gives callers the installed licence details by passing each request straight to the licensing
 * library's product licence manager, which Spring injects once into this singleton.
 */
package com.telralix.nexus.licensing.ext;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.LicenseDetails;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The product's installed licence, as the licensing library reports it.
 */
@Component
@Scope("singleton")
public class LicenseManager
{
  private final ProductLicenseManager productLicenseManager;

  @Autowired
  public LicenseManager(final ProductLicenseManager productLicenseManager) {
    // A missing manager fails here at construction with a NullPointerException, not at the first
    // lookup.
    this.productLicenseManager = checkNotNull(productLicenseManager);
  }

  /**
   * @throws LicensingException when no valid licence is installed
   */
  public LicenseDetails getLicenseDetails() throws LicensingException {
    return productLicenseManager.getLicenseDetails();
  }
}
