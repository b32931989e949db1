/*
 * Request/response body for a Bitbucket V2 code insight annotation. The full constructor caps
 * summary at 450 and details at 2000 characters through BitbucketApiClientUtils.abbreviate, and
 * NON_NULL keeps null optional fields out of the JSON. Every instance gets a random UUID as
 * external_id. equals and hashCode compare content only, so two annotations that differ only in
 * external_id count as equal.
 */
package com.telralix.nexus.scm.bitbucket.dto.v2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.telralix.nexus.scm.api.model.CodeInsightAnnotation;
import com.telralix.nexus.scm.bitbucket.BitbucketApiClientUtils;
import com.telralix.nexus.scm.bitbucket.BitbucketCodeInsightAnnotationType;
import com.telralix.nexus.scm.bitbucket.BitbucketCodeInsightSeverity;

import java.net.URI;
import java.util.UUID;

/**
 * Bitbucket V2 Code Insight Annotation.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BitbucketV2CodeInsightAnnotation
    implements CodeInsightAnnotation
{
  /**
   * Limits passed to abbreviate in the constructor; they match the field contracts below.
   */
  private static final int SUMMARY_MAX_LENGTH = 450;

  private static final int DETAILS_MAX_LENGTH = 2000;

  /**
   * Contract: required, max 450 chars allowed
   */
  private String summary;

  /**
   * Contract: optional, max 2000 chars allowed
   */
  private String details;

  /**
   * Contract: required
   */
  private BitbucketCodeInsightSeverity severity;

  /**
   * Contract: required
   */
  @JsonProperty("annotation_type")
  private BitbucketCodeInsightAnnotationType type;

  /**
   * Contract: optional
   */
  private URI link;

  /**
   * Contract: optional
   */
  private String path;

  /**
   * Contract: optional
   */
  private Integer line;

  /**
   * Unique annotation identification
   */
  @JsonProperty("external_id")
  private String externalId = UUID.randomUUID().toString();

  /**
   * Leaves every field null except externalId, which still gets a fresh UUID.
   */
  public BitbucketV2CodeInsightAnnotation() {
  }

  public BitbucketV2CodeInsightAnnotation(
      final String summary,
      final String details,
      final BitbucketCodeInsightSeverity severity,
      final BitbucketCodeInsightAnnotationType type,
      final URI link,
      final String path,
      final Integer line)
  {
    // Summary and details are the only inputs bounded; the field name goes to abbreviate along
    // with each value and its limit.
    this.summary = BitbucketApiClientUtils.abbreviate(summary, SUMMARY_MAX_LENGTH, "summary");
    this.details = BitbucketApiClientUtils.abbreviate(details, DETAILS_MAX_LENGTH, "details");
    this.severity = severity;
    this.type = type;
    this.link = link;
    this.path = path;
    this.line = line;
  }

  public String getSummary() {
    return summary;
  }

  public String getDetails() {
    return details;
  }

  public BitbucketCodeInsightSeverity getSeverity() {
    return severity;
  }

  public BitbucketCodeInsightAnnotationType getType() {
    return type;
  }

  public URI getLink() {
    return link;
  }

  public String getPath() {
    return path;
  }

  public Integer getLine() {
    return line;
  }

  public String getExternalId() {
    return externalId;
  }

  @Override
  public String toString() {
    return "BitbucketV2CodeInsightAnnotation{" +
        "summary='" + summary + '\'' +
        ", details='" + details + '\'' +
        ", severity=" + severity +
        ", type=" + type +
        ", link=" + link +
        ", path='" + path + '\'' +
        ", line=" + line +
        ", externalId='" + externalId + '\'' +
        '}';
  }

  /**
   * externalId is left out on purpose, so a re-created annotation with the same content is equal
   * to the original.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final BitbucketV2CodeInsightAnnotation that = (BitbucketV2CodeInsightAnnotation) o;
    return Objects.equal(summary, that.summary) &&
        Objects.equal(details, that.details) &&
        severity == that.severity &&
        type == that.type &&
        Objects.equal(link, that.link) &&
        Objects.equal(path, that.path) &&
        Objects.equal(line, that.line);
  }

  /**
   * Hashes exactly the seven fields that equals compares, so equal objects always hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(summary, details, severity, type, link, path, line);
  }
}
