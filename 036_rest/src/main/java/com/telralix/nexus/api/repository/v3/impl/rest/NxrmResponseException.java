/*
 * Carries the status code, reason and raw body of a failed HTTP request, and extracts a server
 * message from that body on demand.
 */
package com.telralix.nexus.api.repository.v3.impl.rest;

import com.telralix.nexus.api.repository.v3.rest.RestResponse;

import java.util.Optional;

import org.apache.http.client.HttpResponseException;

public class NxrmResponseException
    extends HttpResponseException
{
  private static final long serialVersionUID = 9118548495994857578L;

  private final String responseBody;

  public NxrmResponseException(final int statusCode, final String reason, final String responseBody) {
    super(statusCode, reason);
    this.responseBody = responseBody;
  }

  public Optional<String> getResponseBody() {
    // The body passed to the constructor may be null, which callers see as an empty Optional.
    return Optional.ofNullable(responseBody);
  }

  /**
   * Parses the body again on each call; a missing body, a parse failure or a null message all give
   * an empty result.
   */
  public Optional<String> getNxrmMessage() {
    return Optional.ofNullable(getResponseBody()
        .map(body -> {
          try {
            return RestResponse.parseJson(body).getMessage();
          }
          catch (Exception ex) {
            // Returning null makes the map step empty, so a malformed body never throws out of
            // this method.
            return null;
          }
        })
        .orElse(null));
  }
}
