/*
 * Implements the Branding API as a thin facade: each call is forwarded to the shared
 * BrandingResourceBundle singleton, which holds the configured path and the resolved image, and
 * enable and disable also log the change.
 */
package com.telralix.nexus.branding.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.telralix.nexus.branding.Branding;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link Branding} implementation.
 */
@Named
@Singleton
public class BrandingImpl
    extends ComponentSupport
    implements Branding
{
  private final BrandingResourceBundle resourceBundle;

  @Inject
  public BrandingImpl(final BrandingResourceBundle resourceBundle)
  {
    this.resourceBundle = checkNotNull(resourceBundle);
  }

  @Override
  public Branding enable(final String brandingImagePath) {
    // Also switches the UI contribution on and resolves the file; an unresolvable path is not an
    // error here, it only leaves brandingImage() returning null and the default image served.
    resourceBundle.setBrandingImage(brandingImagePath);
    log.info("Branding enabled for '{}'", brandingImagePath);
    return this;
  }

  @Override
  public Branding disable() {
    resourceBundle.resetBrandingImage();
    log.info("Branding disabled");
    return this;
  }

  @Override
  public File brandingImage() {
    return resourceBundle.brandingImage();
  }

  @Override
  public File validateBrandingImage(final String brandingImagePath) throws FileNotFoundException {
    return resourceBundle.validateBrandingImage(brandingImagePath);
  }
}
