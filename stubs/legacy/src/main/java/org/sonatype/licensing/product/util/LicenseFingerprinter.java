/*
 * Stand-in for the older host's licensing library: the fingerprint of an installed licence.
 */
package org.sonatype.licensing.product.util;

import org.sonatype.licensing.product.ProductLicenseKey;

public interface LicenseFingerprinter
{
  String calculate(ProductLicenseKey key);
}
