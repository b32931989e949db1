/*
 * Stand-in for the host's licensing library: the installed licence of the product.
 */
package org.sonatype.licensing.product;

import org.sonatype.licensing.LicensingException;

public interface ProductLicenseManager
{
  LicenseDetails getLicenseDetails() throws LicensingException;
}
