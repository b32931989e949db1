package com.telralix.nexus.licensing.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.util.LicenseContent;
import org.sonatype.licensing.product.util.LicenseFingerprinter;
import org.springframework.stereotype.Component;

/**
 * Reads facts of the installed license.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class LicenseUtil
{
  private final LicenseContent licenseContent;

  private final LicenseFingerprinter licenseFingerprinter;

  @Inject
  public LicenseUtil(final LicenseContent licenseContent, final LicenseFingerprinter licenseFingerprinter) {
    this.licenseContent = Preconditions.checkNotNull(licenseContent);
    this.licenseFingerprinter = Preconditions.checkNotNull(licenseFingerprinter);
  }

  /**
   * The fingerprint of the installed license key.
   *
   * @throws LicensingException when no license is installed
   */
  public String getFingerprint() throws LicensingException {
    String key = licenseContent.key();
    if (key == null) {
      throw new LicensingException("No license installed");
    }
    return licenseFingerprinter.calculate(key);
  }
}
