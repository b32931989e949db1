/*
 * Stand-in for the host's payloads: the entity of a remote's HTTP response; closing it closes the response.
 */
package org.sonatype.nexus.repository.view.payloads;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.sonatype.nexus.repository.view.Payload;

public class HttpEntityPayload
    implements Payload
{
  private final HttpResponse response;

  private final HttpEntity entity;

  public HttpEntityPayload(final HttpResponse response, final HttpEntity entity) {
    this.response = response;
    this.entity = entity;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return entity.getContent();
  }

  @Override
  public long getSize() {
    return entity.getContentLength();
  }

  @Override
  public String getContentType() {
    return entity.getContentType() != null ? entity.getContentType().getValue() : null;
  }

  @Override
  public void close() {
    HttpClientUtils.closeQuietly(response);
  }
}
