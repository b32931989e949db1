/*
 * Stand-in for Restlet 1.x (no registry serves it): the URI a request targets, relative to the
 * base URI the resource is attached at.
 */
package org.restlet.data;

public class Reference
{
  private final String baseRef;

  private String targetRef;

  /**
   * Set when this reference is relative to another one: targetRef then holds the relative part.
   */
  private Reference baseReference;

  public Reference(final String uri) {
    this(uri, uri);
  }

  /**
   * A reference relative to the base; it resolves against the base as the base is then.
   */
  public Reference(final Reference baseRef, final String relativePart) {
    this(baseRef.toString(), relativePart);
    this.baseReference = baseRef;
  }

  /**
   * Decodes the percent escapes of a URI part.
   */
  public static String decode(final String text) {
    return java.net.URLDecoder.decode(text.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
  }

  public Reference getBaseRef() {
    return baseReference != null ? baseReference : new Reference(baseRef);
  }

  /**
   * This reference resolved against its base; for an absolute one, itself.
   */
  public Reference getTargetRef() {
    if (baseReference == null) {
      return this;
    }
    java.net.URI base = java.net.URI.create(baseReference.getTargetRef().toString());
    return new Reference(base.resolve(targetRef).toString());
  }

  /**
   * The path of an absolute reference; null when it has none.
   */
  public String getPath() {
    String path = java.net.URI.create(targetRef).getRawPath();
    return path == null || path.isEmpty() ? null : path;
  }

  public void setPath(final String path) {
    java.net.URI uri = java.net.URI.create(targetRef);
    StringBuilder result = new StringBuilder();
    if (uri.getScheme() != null) {
      result.append(uri.getScheme()).append(':');
    }
    if (uri.getRawAuthority() != null) {
      result.append("//").append(uri.getRawAuthority());
    }
    result.append(path);
    if (uri.getRawQuery() != null) {
      result.append('?').append(uri.getRawQuery());
    }
    targetRef = result.toString();
  }

  public Reference(final String baseRef, final String targetRef) {
    this.baseRef = baseRef;
    this.targetRef = targetRef;
  }

  /**
   * The part of the target after the base, query included; null when the target is not under the
   * base.
   */
  public String getRemainingPart() {
    return targetRef.startsWith(baseRef) ? targetRef.substring(baseRef.length()) : null;
  }

  /**
   * The query part (after "?"), still encoded; null when there is none.
   */
  public String getQuery() {
    int query = targetRef.indexOf('?');
    return query < 0 ? null : targetRef.substring(query + 1);
  }

  public Form getQueryAsForm() {
    int query = targetRef.indexOf('?');
    return new Form(query < 0 ? null : targetRef.substring(query + 1));
  }

  @Override
  public String toString() {
    return targetRef;
  }

  /**
   * The part of the target after the base; without the query unless asked for, and decoded unless
   * asked to stay encoded.
   */
  public String getRemainingPart(final boolean decode, final boolean query) {
    String remaining = getRemainingPart();
    if (remaining == null) {
      return null;
    }
    if (!query && remaining.indexOf('?') >= 0) {
      remaining = remaining.substring(0, remaining.indexOf('?'));
    }
    return decode ? java.net.URLDecoder.decode(remaining, java.nio.charset.StandardCharsets.UTF_8) : remaining;
  }
}
