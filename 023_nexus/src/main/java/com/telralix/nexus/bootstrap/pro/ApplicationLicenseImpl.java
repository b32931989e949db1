/*
 * Keeps the PRO application license key in step with LicenseContent: the key is read once during
 * construction and again on each call to refresh. The fingerprinter and the available features go
 * to the superclass unchanged.
 */
package com.telralix.nexus.bootstrap.pro;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.AbstractApplicationLicense;

import java.util.List;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.util.LicenseContent;
import org.sonatype.licensing.product.util.LicenseFingerprinter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link AbstractApplicationLicense} component that can be forced to refresh the license key.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
public class ApplicationLicenseImpl
    extends AbstractApplicationLicense
{

  private final LicenseContent licenseContent;

  @Autowired
  public ApplicationLicenseImpl(final LicenseFingerprinter fingerprinter,
                           final List<Feature> availableFeatures,
                           final LicenseContent licenseContent)
  {
    super(fingerprinter, availableFeatures);
    // Null content fails here, before refresh would dereference it.
    this.licenseContent = Preconditions.checkNotNull(licenseContent);
    // The first load happens in the constructor, so a key is already set once the bean exists.
    // refresh is final, so no subclass override can run against fields that are not yet set.
    refresh();
  }

  /**
   * Re-reads the license key.
   */
  public final void refresh() {
    // key() is read again on each call. Changes to the content show up only after the next
    // refresh.
    setLicenseKey(licenseContent.key());
  }

}
