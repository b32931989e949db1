/*
 * Declares the licensable Branding feature as a singleton bound under its ID, with fixed identity
 * strings returned by the getters; BrandingCapability requires a valid license for it before it
 * activates.
 */
package com.telralix.nexus.branding;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * Branding feature.
 */
@Named(BrandingFeature.ID)
@Singleton
public class BrandingFeature
    extends AbstractFeature
{
  /**
   * Also the injection name, so the bound component and getId() agree.
   */
  public static final String ID = "Branding";
  public static final String DESCRIPTION = "Branding Plugin";
  public static final String NAME = "Branding";
  public static final String SHORT_NAME = "BRANDING";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }
}
