package com.telralix.nexus.staging.formfield;

import org.sonatype.nexus.formfields.AbstractFormField;

/**
 * A form field to pick a staging profile from the list the staging REST resource answers.
 */
public class StagingProfileCombobox
    extends AbstractFormField
{
  private static final String PROFILES = "/service/local/staging/profiles";

  private boolean excludeBuildPromotionProfiles;

  private boolean onlyBuildPromotionProfiles;

  public StagingProfileCombobox(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }

  /**
   * Leaves the build promotion profiles (of mode GROUP) out of the choices.
   */
  public StagingProfileCombobox excludeBuildPromotionProfiles() {
    excludeBuildPromotionProfiles = true;
    return this;
  }

  /**
   * Offers only the build promotion profiles (of mode GROUP).
   */
  public StagingProfileCombobox onlyBuildPromotionProfiles() {
    onlyBuildPromotionProfiles = true;
    return this;
  }

  /**
   * Where the UI reads the choices from.
   */
  public String getStorePath() {
    return PROFILES;
  }

  public boolean isExcludeBuildPromotionProfiles() {
    return excludeBuildPromotionProfiles;
  }

  public boolean isOnlyBuildPromotionProfiles() {
    return onlyBuildPromotionProfiles;
  }
}
