/*
 * Stand-in for the host's conditional request handler: a GET or HEAD whose If-None-Match names the answer's
 * etag, or whose If-Modified-Since is not before its last modification, is answered 304.
 */
package org.sonatype.nexus.repository.view.handlers;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

@Component
public class ConditionalRequestHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Response response = context.proceed();
    String action = context.getRequest().getAction();
    // Requests other than GET and HEAD, and answers other than 200 with content, pass through
    // untouched. If-Match and If-Unmodified-Since are never checked in this stub, unlike the
    // host's handler, which can answer a failed precondition with 412.
    if (!("GET".equals(action) || "HEAD".equals(action)) || response.getStatus().getCode() != 200
        || !(response.getPayload() instanceof Content content)) {
      return response;
    }
    String ifNoneMatch = context.getRequest().getHeaders().get("If-None-Match");
    String etag = content.getAttributes().get(Content.CONTENT_ETAG, String.class);
    if (ifNoneMatch != null && etag != null) {
      return ifNoneMatch.contains("\"" + etag + "\"") || ifNoneMatch.trim().equals("*") ? notModified(content)
          : response;
    }
    String ifModifiedSince = context.getRequest().getHeaders().get("If-Modified-Since");
    OffsetDateTime lastModified = content.getAttributes().get(Content.CONTENT_LAST_MODIFIED, OffsetDateTime.class);
    if (ifModifiedSince != null && lastModified != null) {
      try {
        ZonedDateTime since = ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME);
        if (!lastModified.toInstant().isAfter(since.toInstant().plusSeconds(1))) {
          return notModified(content);
        }
      }
      catch (java.time.format.DateTimeParseException e) {
        return response;
      }
    }
    return response;
  }

  private static Response notModified(final Content content) throws java.io.IOException {
    content.close();
    return HttpResponses.notModified();
  }
}
