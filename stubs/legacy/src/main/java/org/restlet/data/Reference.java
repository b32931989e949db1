/*
 * Stand-in for Restlet 1.x (no registry serves it): the URI a request targets, relative to the
 * base URI the resource is attached at.
 */
package org.restlet.data;

public class Reference
{
  private final String baseRef;

  private final String targetRef;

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

  public Form getQueryAsForm() {
    int query = targetRef.indexOf('?');
    return new Form(query < 0 ? null : targetRef.substring(query + 1));
  }

  @Override
  public String toString() {
    return targetRef;
  }
}
