/*
 * Stand-in for the host's content headers handler: a successful answer with content gets Last-Modified and
 * ETag from the content's attributes.
 */
package org.sonatype.nexus.repository.view.handlers;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

@Component
public class ContentHeadersHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Response response = context.proceed();
    if (response.getStatus().isSuccessful() && response.getPayload() instanceof Content content) {
      OffsetDateTime lastModified = content.getAttributes().get(Content.CONTENT_LAST_MODIFIED, OffsetDateTime.class);
      if (lastModified != null && !response.getHeaders().contains("Last-Modified")) {
        response.getHeaders().set("Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified.atZoneSameInstant(ZoneOffset.UTC)));
      }
      String etag = content.getAttributes().get(Content.CONTENT_ETAG, String.class);
      if (etag != null && !response.getHeaders().contains("ETag")) {
        response.getHeaders().set("ETag", "\"" + etag + "\"");
      }
    }
    return response;
  }
}
