package com.telralix.nexus.scm.bitbucket;

/**
 * The severity of a code insight annotation; constants are named as Bitbucket Server (API 1.0) names them, {@link #getV2ApiName()} gives
 * the name of Bitbucket Cloud (API 2.0).
 */
public enum BitbucketCodeInsightSeverity
{
  LOW("LOW"),
  MEDIUM("MEDIUM"),
  HIGH("HIGH"),
  CRITICAL("CRITICAL");

  private final String v2ApiName;

  BitbucketCodeInsightSeverity(final String v2ApiName) {
    this.v2ApiName = v2ApiName;
  }

  public String getV2ApiName() {
    return v2ApiName;
  }
}
