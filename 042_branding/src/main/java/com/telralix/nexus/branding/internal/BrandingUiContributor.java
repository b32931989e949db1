/*
 * Contributes the plugin's UI only while a flag is set: the condition registered in customize
 * reads the field on every check, and BrandingResourceBundle flips it from setBrandingImage and
 * resetBrandingImage.
 */
package com.telralix.nexus.branding.internal;

import com.telralix.nexus.branding.BrandingPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;
import org.sonatype.nexus.util.Condition;

/**
 * {@link Branding} UI contributor.
 */
@Named
@Singleton
class BrandingUiContributor
    extends UiContributorSupport
{
  /**
   * Starts false, so nothing is contributed until a branding image is configured.
   */
  private boolean enabled;

  @Inject
  public BrandingUiContributor(final BrandingPlugin owner) {
    super(owner);
  }

  @Override
  protected void customize(final UiContributionBuilder builder) {
    builder.withCondition(new Condition()
    {
      public boolean isSatisfied() {
        return enabled;
      }
    });
  }

  void enable() {
    enabled = true;
  }

  void disable() {
    enabled = false;
  }
}
