/*
 * Stand-in for the host's licensing library: what an installed licence says.
 */
package org.sonatype.licensing.product;

import java.util.Date;

public interface LicenseDetails
{
  Date getExpirationDate();

  /**
   * A trial licence.
   */
  boolean isEvaluation();
}
