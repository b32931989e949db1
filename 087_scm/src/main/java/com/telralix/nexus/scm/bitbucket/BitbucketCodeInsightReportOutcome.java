package com.telralix.nexus.scm.bitbucket;

/**
 * The result of a code insight report; constants are named as Bitbucket Server (API 1.0) names them, {@link #getV2ApiName()} gives
 * the name of Bitbucket Cloud (API 2.0).
 */
public enum BitbucketCodeInsightReportOutcome
{
  PASS("PASSED"),
  FAIL("FAILED");

  private final String v2ApiName;

  BitbucketCodeInsightReportOutcome(final String v2ApiName) {
    this.v2ApiName = v2ApiName;
  }

  public String getV2ApiName() {
    return v2ApiName;
  }
}
