/*
 * Stand-in for the host's view API: a request to a repository (action, path within it, headers, parameters,
 * payload or multipart parts).
 */
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

public class Request
{
  private final String action;

  private final String path;

  private final Headers headers;

  private final Parameters parameters;

  private final Payload payload;

  private final Iterable<PartPayload> multiparts;

  private final AttributesMap attributes = new AttributesMap();

  private Request(final Builder builder) {
    this.action = builder.action;
    this.path = builder.path;
    this.headers = builder.headers;
    this.parameters = builder.parameters;
    this.payload = builder.payload;
    this.multiparts = builder.multiparts;
    builder.attributes.forEach(attributes::set);
  }

  public String getAction() {
    return action;
  }

  public String getPath() {
    return path;
  }

  public Headers getHeaders() {
    return headers;
  }

  public Parameters getParameters() {
    return parameters;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }

  public boolean isMultipart() {
    return multiparts != null;
  }

  @Nullable
  public Iterable<PartPayload> getMultiparts() {
    return multiparts;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return action + " " + path;
  }

  public static class Builder
  {
    private String action;

    private String path;

    private Headers headers = new Headers();

    private Parameters parameters = new Parameters();

    private Payload payload;

    private Iterable<PartPayload> multiparts;

    private final java.util.Map<String, Object> attributes = new java.util.HashMap<>();

    /**
     * Starts from another request: its action, path, headers, parameters, payload and parts.
     */
    public Builder copy(final Request request) {
      this.action = request.action;
      this.path = request.path;
      this.headers = request.headers;
      this.parameters = request.parameters;
      this.payload = request.payload;
      this.multiparts = request.multiparts;
      return this;
    }

    public Builder action(final String action) {
      this.action = action;
      return this;
    }

    public Builder path(final String path) {
      this.path = path;
      return this;
    }

    public Builder headers(final Headers headers) {
      this.headers = headers;
      return this;
    }

    public Builder parameters(final Parameters parameters) {
      this.parameters = parameters;
      return this;
    }

    public Builder payload(final Payload payload) {
      this.payload = payload;
      return this;
    }

    public Builder multiparts(final Iterable<PartPayload> multiparts) {
      this.multiparts = multiparts;
      return this;
    }

    /**
     * An attribute the request carries.
     */
    public Builder attribute(final String key, final Object value) {
      attributes.put(key, value);
      return this;
    }

    public Request build() {
      return new Request(this);
    }
  }
}
