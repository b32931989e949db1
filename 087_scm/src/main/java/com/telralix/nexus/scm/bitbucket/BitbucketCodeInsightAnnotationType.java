package com.telralix.nexus.scm.bitbucket;

/**
 * The kind of a code insight annotation; constants are named as Bitbucket Server (API 1.0) names them, {@link #getV2ApiName()} gives
 * the name of Bitbucket Cloud (API 2.0).
 */
public enum BitbucketCodeInsightAnnotationType
{
  VULNERABILITY("VULNERABILITY"),
  CODE_SMELL("CODE_SMELL"),
  BUG("BUG");

  private final String v2ApiName;

  BitbucketCodeInsightAnnotationType(final String v2ApiName) {
    this.v2ApiName = v2ApiName;
  }

  public String getV2ApiName() {
    return v2ApiName;
  }
}
