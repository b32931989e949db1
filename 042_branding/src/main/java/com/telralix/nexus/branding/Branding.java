package com.telralix.nexus.branding;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Branding API
 *
 */
public interface Branding {
  /**
   * Enables branding.
   *
   * @param brandingImagePath path to branding image, can be absolute or relative to Nexus work directory
   *
   * @return {@link Branding}
   */
  Branding enable(String brandingImagePath);

  /**
   * Disables branding.
   *
   * @return {@link Branding}
   */
  Branding disable();

  /**
   * Retrieves current branding image.
   *
   * @return branding image file or null if not present
   */
  File brandingImage();

  /**
   * Validates provided branding image path.
   *
   * @param brandingImagePath path to branding image, can be absolute or relative to Nexus work directory
   * @return absolute {@link File} for branding image
   * @throws FileNotFoundException if file is not found
   */
  File validateBrandingImage(String brandingImagePath) throws FileNotFoundException;
}
