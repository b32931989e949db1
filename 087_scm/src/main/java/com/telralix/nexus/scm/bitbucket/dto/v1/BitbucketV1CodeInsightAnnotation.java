/*
 * Mutable holder of one annotation: its external id, the file path and line it points at, its
 * message, and its severity as a string.
 */
package com.telralix.nexus.scm.bitbucket.dto.v1;

/**
 * An annotation of a Bitbucket Server code insight report (the fields kept).
 */
public class BitbucketV1CodeInsightAnnotation
{
  private String externalId;

  private String path;

  /**
   * A primitive int, so an unset line reads as 0.
   */
  private int line;

  private String message;

  /**
   * Kept as free text; nothing here checks it against BitbucketCodeInsightSeverity.
   */
  private String severity;

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(final String externalId) {
    this.externalId = externalId;
  }

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public int getLine() {
    return line;
  }

  public void setLine(final int line) {
    this.line = line;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public String getSeverity() {
    return severity;
  }

  public void setSeverity(final String severity) {
    this.severity = severity;
  }
}
