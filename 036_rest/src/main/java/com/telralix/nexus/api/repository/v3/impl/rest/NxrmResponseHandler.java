package com.telralix.nexus.api.repository.v3.impl.rest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Reads a response of the repository manager's REST API: a success (or a 404 where allowed) is handed to
 * {@link #handle(String, StatusLine)}, any other status becomes a {@link NxrmResponseException}.
 */
public abstract class NxrmResponseHandler<T>
    implements ResponseHandler<T>
{
  private final boolean allowNotFound;

  protected NxrmResponseHandler(final boolean allowNotFound) {
    this.allowNotFound = allowNotFound;
  }

  @Override
  public T handleResponse(final HttpResponse response) throws IOException {
    StatusLine statusLine = response.getStatusLine();
    String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    int status = statusLine.getStatusCode();
    if ((status < 200 || status > 299) && !(allowNotFound && status == HttpStatus.SC_NOT_FOUND)) {
      throw new NxrmResponseException(status, statusLine.getReasonPhrase(), body);
    }
    return handle(body, statusLine);
  }

  protected abstract T handle(String responseBody, StatusLine statusLine) throws IOException;
}
