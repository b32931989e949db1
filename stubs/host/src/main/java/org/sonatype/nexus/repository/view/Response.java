/*
 * Stand-in for the host's view API: a repository's answer (status, headers, payload).
 */
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

public class Response
{
  private final Status status;

  private final Headers headers;

  private final Payload payload;

  private final AttributesMap attributes;

  private Response(final Builder builder) {
    this.status = builder.status;
    this.headers = builder.headers;
    this.payload = builder.payload;
    this.attributes = builder.attributes;
  }

  public Status getStatus() {
    return status;
  }

  public Headers getHeaders() {
    return headers;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "Response{" + status + "}";
  }

  public static class Builder
  {
    private Status status;

    private Headers headers = new Headers();

    private Payload payload;

    private AttributesMap attributes = new AttributesMap();

    public Builder copy(final Response response) {
      status = response.getStatus();
      headers = new Headers();
      response.getHeaders().entries().forEach(entry -> headers.getAll(entry.getKey()).add(entry.getValue()));
      payload = response.getPayload();
      attributes = response.getAttributes();
      return this;
    }

    public Builder status(final Status status) {
      this.status = status;
      return this;
    }

    public Builder headers(final Headers headers) {
      this.headers = headers;
      return this;
    }

    public Builder header(final String name, final String... values) {
      headers.set(name, values);
      return this;
    }

    public Builder payload(final Payload payload) {
      this.payload = payload;
      return this;
    }

    public Builder attributes(final AttributesMap attributes) {
      this.attributes = attributes;
      return this;
    }

    public Response build() {
      return new Response(this);
    }
  }
}
