package com.telralix.nexus.licensing.ext.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.TimeUnit;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.springframework.stereotype.Component;

/**
 * Tells how long the installed license has left.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class LicenseExpirySupport
{
  private final ProductLicenseManager productLicenseManager;

  @Inject
  public LicenseExpirySupport(final ProductLicenseManager productLicenseManager) {
    this.productLicenseManager = Preconditions.checkNotNull(productLicenseManager);
  }

  /**
   * Whole days until the installed license expires, negative once it has.
   *
   * @throws LicensingException when no license is installed
   */
  public Long getDaysUntilExpiration() throws LicensingException {
    long millis = productLicenseManager.getLicenseDetails().getExpirationDate().getTime() - System.currentTimeMillis();
    return TimeUnit.MILLISECONDS.toDays(millis);
  }
}
