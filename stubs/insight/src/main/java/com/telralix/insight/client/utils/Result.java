// Stand-in for the client library's Result (outside library): status, headers and body of one HTTP response.
package com.telralix.insight.client.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Result
{
  private final int status;

  private final String message;

  private final Header[] headers;

  private final String text;

  Result(final HttpResponse response) throws IOException {
    this.status = response.getStatusLine().getStatusCode();
    this.message = response.getStatusLine().getReasonPhrase();
    this.headers = response.getAllHeaders();
    this.text = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
  }

  public int status() {
    return status;
  }

  public String message() {
    return message;
  }

  /**
   * The first header of that name (any case), or null.
   */
  public String header(final String name) {
    for (Header header : headers) {
      if (header.getName().equalsIgnoreCase(name)) {
        return header.getValue();
      }
    }
    return null;
  }

  /**
   * The body, or null when the response has none.
   */
  public String text() {
    return text;
  }
}
