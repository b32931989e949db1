/*
 * Declares the licensing feature of the branding plugin with a fixed id, name, description and
 * short name, and each getter returns its matching constant. The id also supplies the injection
 * name through the class annotation.
 */
package com.telralix.nexus.branding.license;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * Licensing feature for the branding plugin.
 */
@Named(BrandingFeature.ID)
@Singleton
public class BrandingFeature
    extends AbstractFeature
{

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
