/*
 * Stand-in for the host's licensing library: the installed licence key, or null when none is installed.
 */
package org.sonatype.licensing.product.util;

public interface LicenseContent
{
  String key();
}
