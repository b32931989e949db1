/*
 * Turns a tag lookup response into an Optional Tag, parsing the body with one shared Gson
 * instance.
 */
package com.telralix.nexus.api.repository.v3.impl.rest;

import com.google.gson.Gson;
import com.telralix.nexus.api.repository.v3.Tag;

import java.util.Optional;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class GetTagResponseHandler
      extends NxrmResponseHandler<Optional<Tag>>
{
  private static final Gson GSON = new Gson();

  public GetTagResponseHandler() {
    super(true);
  }

  @Override
  protected Optional<Tag> handle(final String responseBody, final StatusLine statusLine) {
    // A 404 status maps to an empty Optional without reading the body; any other status that
    // reaches this method is parsed from JSON as a Tag.
    return statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND? Optional.empty(): Optional.of(GSON.fromJson(responseBody, Tag.class));
  }
}
