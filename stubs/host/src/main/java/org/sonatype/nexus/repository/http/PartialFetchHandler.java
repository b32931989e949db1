/*
 * Stand-in for the host's range handler: a GET with one byte range ("bytes=a-b", "bytes=a-", "bytes=-n") of a
 * successful answer of known size gets 206 with that range; an unsatisfiable range gets 416.
 */
package org.sonatype.nexus.repository.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import com.google.common.io.ByteStreams;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.springframework.stereotype.Component;

@Component
public class PartialFetchHandler
    implements Handler
{
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Response response = context.proceed();
    String range = context.getRequest().getHeaders().get("Range");
    Payload payload = response.getPayload();
    if (range == null || !HttpMethods.GET.equals(context.getRequest().getAction())
        || response.getStatus().getCode() != HttpStatus.OK || payload == null || payload.getSize() < 0) {
      return response;
    }
    Matcher matcher = RANGE.matcher(range.trim());
    if (!matcher.matches() || (matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
      return response;
    }
    long size = payload.getSize();
    long first;
    long last;
    if (matcher.group(1).isEmpty()) {
      first = Math.max(0, size - Long.parseLong(matcher.group(2)));
      last = size - 1;
    }
    else {
      first = Long.parseLong(matcher.group(1));
      last = matcher.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(matcher.group(2)));
    }
    if (first > last || first >= size) {
      return new Response.Builder().status(Status.failure(416)).header("Content-Range", "bytes */" + size).build();
    }
    Response.Builder builder = new Response.Builder().copy(response).status(Status.success(206))
        .header("Content-Range", "bytes " + first + "-" + last + "/" + size)
        .payload(new RangePayload(payload, first, last - first + 1));
    return builder.build();
  }

  private record RangePayload(Payload payload, long offset, long length)
      implements Payload
  {
    @Override
    public InputStream openInputStream() throws IOException {
      InputStream in = payload.openInputStream();
      ByteStreams.skipFully(in, offset);
      return ByteStreams.limit(in, length);
    }

    @Override
    public long getSize() {
      return length;
    }

    @Override
    public String getContentType() {
      return payload.getContentType();
    }

    @Override
    public void close() throws IOException {
      payload.close();
    }
  }
}
