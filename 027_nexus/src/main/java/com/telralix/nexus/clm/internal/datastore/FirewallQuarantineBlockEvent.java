/*
 * Immutable record of one quarantine or block decision on a repository asset, holding where it
 * happened, who requested the asset, from which client, and optional policy details. Values reach
 * the constructor through the nested Builder, which collects fields in any order and checks
 * nothing until build(). The constructor then rejects a null in any required field with a
 * NullPointerException. Once built, every field is final, and the checksum map is exposed only
 * through a read-only view.
 */
package com.telralix.nexus.clm.internal.datastore;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class FirewallQuarantineBlockEvent
{
  public enum BlockStatus {
    QUARANTINED,
    BLOCKED
  }

  private final BlockStatus blockStatus;

  private final String repositoryName;

  private final String repositoryFormat;

  private final String assetPath;

  /**
   * Wrapped with Collections.unmodifiableMap, which is a view rather than a copy: later edits to
   * the caller's original map show through here, while put or remove on this field throws
   * UnsupportedOperationException.
   */
  private final Map<String, String> assetChecksums;

  private final String username;

  private final String realm;

  @Nullable
  private final String userIpAddress;

  @Nullable
  private final String userAgent;

  @Nullable
  private final String reportUrl;

  @Nullable
  private final PolicyViolationSummary policyViolationSummary;

  public FirewallQuarantineBlockEvent(
      final BlockStatus blockStatus,
      final String repositoryName,
      final String repositoryFormat,
      final String assetPath,
      final Map<String, String> assetChecksums,
      final String username,
      final String realm,
      @Nullable final String userIpAddress,
      @Nullable final String userAgent,
      @Nullable final String reportUrl,
      @Nullable final PolicyViolationSummary policyViolationSummary)
  {
    // Seven values are null-checked here; the four annotated ones (IP address, user agent, report
    // URL, policy summary) are stored as given, so readers must handle null for them.
    this.blockStatus = checkNotNull(blockStatus);
    this.repositoryName = checkNotNull(repositoryName);
    this.repositoryFormat = checkNotNull(repositoryFormat);
    this.assetPath = checkNotNull(assetPath);
    this.assetChecksums = Collections.unmodifiableMap(checkNotNull(assetChecksums));
    this.username = checkNotNull(username);
    this.realm = checkNotNull(realm);
    this.userIpAddress = userIpAddress;
    this.userAgent = userAgent;
    this.reportUrl = reportUrl;
    this.policyViolationSummary = policyViolationSummary;
  }

  public BlockStatus getBlockStatus() {
    return blockStatus;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getRepositoryFormat() {
    return repositoryFormat;
  }

  public String getAssetPath() {
    return assetPath;
  }

  public Map<String, String> getAssetChecksums() {
    return assetChecksums;
  }

  public String getUsername() {
    return username;
  }

  public String getRealm() {
    return realm;
  }

  @Nullable
  public String getUserIpAddress() {
    return userIpAddress;
  }

  @Nullable
  public String getUserAgent() {
    return userAgent;
  }

  @Nullable
  public String getReportUrl() {
    return reportUrl;
  }

  @Nullable
  public PolicyViolationSummary getPolicyViolationSummary() {
    return policyViolationSummary;
  }

  /**
   * Each call returns a fresh Builder, so one builder per event avoids values leaking between
   * events.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private BlockStatus blockStatus;

    private String repositoryName;

    private String repositoryFormat;

    private String assetPath;

    /**
     * Defaults to an empty map, so an event built without calling assetChecksums() still passes
     * the constructor's null check; passing null explicitly to the setter fails, but only at
     * build().
     */
    private Map<String, String> assetChecksums = Collections.emptyMap();

    private String username;

    private String realm;

    private String userIpAddress;

    private String userAgent;

    private String reportUrl;

    private PolicyViolationSummary policyViolationSummary;

    public Builder blockStatus(final BlockStatus blockStatus) {
      this.blockStatus = blockStatus;
      return this;
    }

    public Builder repositoryName(final String repositoryName) {
      this.repositoryName = repositoryName;
      return this;
    }

    public Builder repositoryFormat(final String repositoryFormat) {
      this.repositoryFormat = repositoryFormat;
      return this;
    }

    public Builder assetPath(final String assetPath) {
      this.assetPath = assetPath;
      return this;
    }

    public Builder assetChecksums(Map<String, String> assetChecksums) {
      this.assetChecksums = assetChecksums;
      return this;
    }

    public Builder username(final String username) {
      this.username = username;
      return this;
    }

    public Builder realm(final String realm) {
      this.realm = realm;
      return this;
    }

    public Builder userIpAddress(@Nullable final String userIpAddress) {
      this.userIpAddress = userIpAddress;
      return this;
    }

    public Builder userAgent(@Nullable final String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public Builder reportUrl(@Nullable final String reportUrl) {
      this.reportUrl = reportUrl;
      return this;
    }

    public Builder policyViolationSummary(@Nullable final PolicyViolationSummary policyViolationSummary) {
      this.policyViolationSummary = policyViolationSummary;
      return this;
    }

    /**
     * Validation happens only here: a builder missing blockStatus, repositoryName,
     * repositoryFormat, assetPath, username or realm throws NullPointerException from the
     * constructor. The builder keeps its values, so calling build() twice yields two events
     * sharing the same checksum map.
     */
    public FirewallQuarantineBlockEvent build() {
      return new FirewallQuarantineBlockEvent(
          blockStatus,
          repositoryName,
          repositoryFormat,
          assetPath,
          assetChecksums,
          username,
          realm,
          userIpAddress,
          userAgent,
          reportUrl,
          policyViolationSummary);
    }
  }
}
