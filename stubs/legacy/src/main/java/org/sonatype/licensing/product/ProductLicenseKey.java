/*
 * Stand-in for the older host's licensing library: the details of an installed licence.
 */
package org.sonatype.licensing.product;

public interface ProductLicenseKey
{
  boolean isEvaluation();

  boolean isFreeLicense();
}
