/*
 * Describes one registry V2 error as an immutable record and lists, as constants, the errors the
 * API answers with, each with a code, a fixed message, an HTTP status and no detail. withDetail
 * returns a copy with a request-specific detail and leaves the shared constant untouched. For
 * example, BLOB_UNKNOWN.withDetail("blob x not found") keeps code BLOB_UNKNOWN and status 404 and
 * adds that detail.
 */
package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.nexus.repository.http.HttpStatus;

/**
 * An error of the registry V2 API: its code, message, HTTP status and detail.
 */
public record V2Error(String code, String message, int status, String detail)
{
  /**
   * Every constant's detail is null, so an error document built from a bare constant writes
   * "detail" as null.
   */
  public static final V2Error BLOB_UNKNOWN = new V2Error("BLOB_UNKNOWN", "blob unknown to registry", HttpStatus.NOT_FOUND, null);

  public static final V2Error BLOB_UPLOAD_INVALID = new V2Error("BLOB_UPLOAD_INVALID", "blob upload invalid",
      HttpStatus.BAD_REQUEST, null);

  public static final V2Error BLOB_UPLOAD_UNKNOWN = new V2Error("BLOB_UPLOAD_UNKNOWN", "blob upload unknown to registry",
      HttpStatus.NOT_FOUND, null);

  public static final V2Error DENIED = new V2Error("DENIED", "requested access to the resource is denied",
      HttpStatus.FORBIDDEN, null);

  public static final V2Error DIGEST_INVALID = new V2Error("DIGEST_INVALID",
      "provided digest did not match uploaded content", HttpStatus.BAD_REQUEST, null);

  public static final V2Error MANIFEST_INVALID = new V2Error("MANIFEST_INVALID", "manifest invalid", HttpStatus.BAD_REQUEST, null);

  /**
   * Shares BLOB_UNKNOWN's message but has its own code and answers 400 rather than 404.
   */
  public static final V2Error MANIFEST_BLOB_UNKNOWN = new V2Error("MANIFEST_BLOB_UNKNOWN",
      "blob unknown to registry", HttpStatus.BAD_REQUEST, null);

  public static final V2Error MANIFEST_UNKNOWN = new V2Error("MANIFEST_UNKNOWN", "manifest unknown", HttpStatus.NOT_FOUND, null);

  public static final V2Error NAME_INVALID = new V2Error("NAME_INVALID", "invalid repository name", HttpStatus.BAD_REQUEST, null);

  public static final V2Error NAME_UNKNOWN = new V2Error("NAME_UNKNOWN", "repository name not known to registry", HttpStatus.NOT_FOUND, null);

  public static final V2Error TAG_INVALID = new V2Error("TAG_INVALID", "manifest tag did not match URI", HttpStatus.BAD_REQUEST, null);

  /**
   * This error with the detail.
   */
  public V2Error withDetail(final String detail) {
    return new V2Error(code, message, status, detail);
  }
}
