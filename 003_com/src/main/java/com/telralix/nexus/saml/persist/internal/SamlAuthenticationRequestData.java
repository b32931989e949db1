package com.telralix.nexus.saml.persist.internal;

import java.time.OffsetDateTime;

/**
 * A SAML authentication request sent to the identity provider and kept until its response comes back: the id it
 * is found by (the request's relay state), the request in serialized form and when it was made.
 */
public class SamlAuthenticationRequestData
{
  private String id;

  private byte[] request;

  private OffsetDateTime created;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public byte[] getRequest() {
    return request;
  }

  public void setRequest(final byte[] request) {
    this.request = request;
  }

  public OffsetDateTime getCreated() {
    return created;
  }

  public void setCreated(final OffsetDateTime created) {
    this.created = created;
  }
}
