/*
 * Stand-in for the host's licensing library: the fingerprint of a licence key.
 */
package org.sonatype.licensing.product.util;

public interface LicenseFingerprinter
{
  String calculate(String licenseKey);
}
