package com.telralix.analytics;

import com.google.common.annotations.VisibleForTesting;

/**
 * Checks whether analytics submissions are authorized.
 */
public interface AnalyticsLicenseChecker
{
  /**
   * @return True if analytics are authorized for license.
   */
  boolean analyticsSubmissionAuthorized();

  /**
   * <b>FOR UNIT TESTING ONLY</b>
   * Call this to reset cache in between tests
   */
  @VisibleForTesting
  void clearCache();

  /**
   * <b>FOR UNIT TESTING ONLY</b>
   * Call this to override the URL used by the LicenseChecker
   * @param url URL leveraged for license checks
   */
  @VisibleForTesting
  void updateUrl(String url);
}
