/*
 * Bitbucket V2 code insight report DTO. Content is set through the full constructor and read
 * through getters; only createdOn and updatedOn have setters. getResult turns the outcome enum
 * into its V2 API name, and getData hands out a read-only view. JSON keys use snake_case where
 * annotated: report_type, logo_url, created_on and updated_on.
 */
package com.telralix.nexus.scm.bitbucket.dto.v2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.scm.api.model.CodeInsightReport;
import com.telralix.nexus.scm.bitbucket.BitbucketCodeInsightReportOutcome;
import com.telralix.nexus.scm.bitbucket.BitbucketCodeInsightReportType;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Bitbucket V2 Code Insight Report.
 */
public class BitbucketV2CodeInsightReport
    implements CodeInsightReport
{
  private String details;

  /**
   * The outcome of the check.
   */
  private BitbucketCodeInsightReportOutcome result;

  /**
   * Type of report.
   */
  @JsonProperty("report_type")
  private BitbucketCodeInsightReportType reportType;

  /**
   * The title of the report.
   */
  private String title;

  /**
   * The name of the reporter.
   */
  private String reporter;

  /**
   * Optional URI that getLink returns as it is.
   */
  private URI link;

  /**
   * The field has no annotation; the logo_url key comes from the annotated getter.
   */
  private URI logoUrl;

  @JsonProperty("created_on")
  private Date createdOn;

  @JsonProperty("updated_on")
  private Date updatedOn;

  /**
   * Optional report data, one map per entry; the constructor stores the list as passed, without
   * copying it.
   */
  private List<Map<String, Object>> data;

  public BitbucketV2CodeInsightReport() {
  }

  /**
   * createdOn and updatedOn stay null here and can be set later through their setters.
   */
  public BitbucketV2CodeInsightReport(
      final String details,
      final BitbucketCodeInsightReportOutcome result,
      final BitbucketCodeInsightReportType reportType,
      final String title,
      final String reporter,
      final URI link,
      final URI logoUrl,
      final List<Map<String, Object>> data)
  {
    this.details = details;
    this.result = result;
    this.reportType = reportType;
    this.title = title;
    this.reporter = reporter;
    this.link = link;
    this.logoUrl = logoUrl;
    this.data = data;
  }

  /**
   * Required
   */
  public String getResult() {
    // Returns the V2 API name of the outcome rather than the enum, so result must be non-null or
    // this throws NullPointerException.
    return result.getV2ApiName();
  }

  /**
   * Optional
   */
  public BitbucketCodeInsightReportType getReportType() {
    return reportType;
  }

  /**
   * Required
   */
  public String getTitle() {
    return title;
  }

  public String getReporter() {
    return reporter;
  }

  /**
   * Optional
   */
  public String getDetails() {
    return details;
  }

  /**
   * Optional
   */
  public List<Map<String, Object>> getData() {
    // Returns a read-only view, so callers cannot change the data, but later changes to the
    // caller's original list still show through; null stays null.
    return data == null ? null : Collections.unmodifiableList(data);
  }

  /**
   * Optional
   */
  @JsonProperty("logo_url")
  public URI getLogoUrl() {
    return logoUrl;
  }

  /**
   * Optional
   */
  public URI getLink() {
    return link;
  }

  /**
   * Together with updatedOn, the only mutable fields, read and written under created_on and
   * updated_on.
   */
  public Date getCreatedOn() {
    return createdOn;
  }

  public void setCreatedOn(final Date createdOn) {
    this.createdOn = createdOn;
  }

  public Date getUpdatedOn() {
    return updatedOn;
  }

  public void setUpdatedOn(final Date updatedOn) {
    this.updatedOn = updatedOn;
  }

  @Override
  public String toString() {
    // Prints the result enum itself, not the V2 API name that getResult returns.
    return "BitbucketV2CodeInsightReport{" +
        "details='" + details + '\'' +
        ", result=" + result +
        ", reportType=" + reportType +
        ", title='" + title + '\'' +
        ", reporter='" + reporter + '\'' +
        ", link=" + link +
        ", logoUrl=" + logoUrl +
        ", createdOn=" + createdOn +
        ", updatedOn=" + updatedOn +
        ", data=" + data +
        '}';
  }
}
