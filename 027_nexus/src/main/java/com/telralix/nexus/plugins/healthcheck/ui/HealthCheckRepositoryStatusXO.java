package com.telralix.nexus.plugins.healthcheck.ui;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class HealthCheckRepositoryStatusXO {

  /**
   * Name of repository for which this status object was built.
   */
  @NotBlank
  private String repositoryName;

  /**
   * Flag indicating if health check is enabled on this repository.
   */
  private boolean enabled;

  /**
   * Flag indicating if EULA is accepted for this repository.
   */
  private boolean eulaAccepted;

  /**
   * Flag indicating if analysis is running now for this repository.
   */
  private boolean analyzing;

  /**
   * Flag indicating if detailed report is supported for this repository.
   */
  private boolean detailedReportSupported;

  /**
   * Optional IFrame height to use to show detailed report.
   */
  @Min(0)
  private Integer iframeHeight;

  /**
   * Optional IFrame width to use to show detailed report.
   */
  @Min(0)
  private Integer iframeWidth;

  /**
   * Optional security issues counter related info for this repository.
   */
  @Min(0)
  private Integer securityIssueCount;

  /**
   * Optional license issues counter related info for this repository.
   */
  @Min(0)
  private Integer licenseIssueCount;

  /**
   * REST API URL to show results via JSON.
   */
  @NotBlank
  private String summaryUrl;

  /**
   * REST API URL to show detailed results, possibly in HTML.
   */
  @NotBlank
  private String detailUrl;

  /**
   * Array containing various "total counts" related info for this repository (how many artifacts are there).
   */
  @NotNull
  private long[] totalCounts;

  /**
   * Array containing various "vulnerable counts" related info for this repository.
   */
  @NotNull
  private long[] vulnerableCounts;

  public HealthCheckRepositoryStatusXO(@NotBlank final String repositoryName, final boolean enabled,
                                       final boolean eulaAccepted,
                                       final boolean detailedReportSupported) {

    // Rejects a null name with a NullPointerException. An empty or blank name still passes here,
    // because @NotBlank is checked only where Bean Validation runs.
    this.repositoryName = Preconditions.checkNotNull(repositoryName);
    this.enabled = enabled;
    this.eulaAccepted = eulaAccepted;
    this.detailedReportSupported = detailedReportSupported;
  }

  public boolean isAnalyzing() {
    return analyzing;
  }

  public boolean isDetailedReportSupported() {
    return detailedReportSupported;
  }

  public String getDetailUrl() {
    return detailUrl;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isEulaAccepted() {
    return eulaAccepted;
  }

  public Integer getIframeHeight() {
    return iframeHeight;
  }

  public Integer getIframeWidth() {
    return iframeWidth;
  }

  public Integer getLicenseIssueCount() {
    return licenseIssueCount;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public Integer getSecurityIssueCount() {
    return securityIssueCount;
  }

  public String getSummaryUrl() {
    return summaryUrl;
  }

  /**
   * Returns the stored array itself, not a copy, so changes made by the caller show up in this
   * object.
   */
  public long[] getTotalCounts() {
    return totalCounts;
  }

  public long[] getVulnerableCounts() {
    return vulnerableCounts;
  }

  public void setAnalyzing(final boolean analyzing) {
    this.analyzing = analyzing;
  }

  public void setDetailedReportSupported(final boolean detailedReportSupported) {
    this.detailedReportSupported = detailedReportSupported;
  }

  public void setDetailUrl(final String detailUrl) {
    this.detailUrl = detailUrl;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public void setEulaAccepted(final boolean eulaAccepted) {
    this.eulaAccepted = eulaAccepted;
  }

  public void setIframeHeight(final Integer iframeHeight) {
    this.iframeHeight = iframeHeight;
  }

  public void setIframeWidth(final Integer iframeWidth) {
    this.iframeWidth = iframeWidth;
  }

  public void setLicenseIssueCount(final Integer licenseIssueCount) {
    this.licenseIssueCount = licenseIssueCount;
  }

  /**
   * Stores the value as given, without the constructor's null check.
   */
  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public void setSecurityIssueCount(final Integer securityIssueCount) {
    this.securityIssueCount = securityIssueCount;
  }

  public void setSummaryUrl(final String summaryUrl) {
    this.summaryUrl = summaryUrl;
  }

  /**
   * Keeps the caller's array reference, so later changes to that array change this status.
   */
  public void setTotalCounts(final long[] totalCounts) {
    this.totalCounts = totalCounts;
  }

  public void setVulnerableCounts(final long[] vulnerableCounts) {
    this.vulnerableCounts = vulnerableCounts;
  }

  @Override
  public String toString() {
    // Arrays.toString prints a null array as "null", so this works before the counts are set.
    return "HealthCheckRepositoryStatusXO [repositoryName=" + repositoryName + ", enabled=" + enabled
        + ", eulaAccepted=" + eulaAccepted + ", analyzing=" + analyzing + ", detailedReportSupported="
        + detailedReportSupported + ", iframeHeight=" + iframeHeight + ", iframeWidth=" + iframeWidth
        + ", securityIssueCount=" + securityIssueCount + ", licenseIssueCount=" + licenseIssueCount + ", summaryUrl="
        + summaryUrl + ", detailUrl=" + detailUrl + ", totalCounts=" + Arrays.toString(totalCounts)
        + ", vulnerableCounts=" + Arrays.toString(vulnerableCounts) + "]";
  }
}
