/*
 * Stand-in for Restlet 1.x (no registry serves it): the answer to a call.
 */
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

public class Response
{
  private Status status;

  private String description;

  public void setStatus(final Status status, final String description) {
    this.status = status;
    this.description = description;
  }

  private Reference redirectRef;

  /**
   * Answers 301, sending the client to the reference.
   */
  public void redirectPermanent(final Reference targetRef) {
    this.redirectRef = targetRef;
    setStatus(new Status(301), null);
  }

  public Reference getRedirectRef() {
    return redirectRef;
  }

  private org.restlet.resource.Representation entity;

  /**
   * The body of the answer; null when it has none.
   */
  public org.restlet.resource.Representation getEntity() {
    return entity;
  }

  public void setEntity(final org.restlet.resource.Representation entity) {
    this.entity = entity;
  }

  public boolean isEntityAvailable() {
    return entity != null;
  }

  public Status getStatus() {
    return status;
  }

  public String getDescription() {
    return description;
  }

  private final Map<String, Object> attributes = new HashMap<>();

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setStatus(final Status status) {
    setStatus(status, null);
  }

  private Reference locationRef;

  /**
   * Where a redirect (or a created resource) points.
   */
  public Reference getLocationRef() {
    return locationRef;
  }

  public void setLocationRef(final Reference locationRef) {
    this.locationRef = locationRef;
  }

  public void setLocationRef(final String uri) {
    setLocationRef(new Reference(uri));
  }

  public void setEntity(final String text, final MediaType mediaType) {
    setEntity(new org.restlet.resource.StringRepresentation(text, mediaType));
  }
}
