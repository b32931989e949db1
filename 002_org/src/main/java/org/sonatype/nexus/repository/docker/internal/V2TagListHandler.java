package org.sonatype.nexus.repository.docker.internal;

import jakarta.inject.Singleton;

import java.util.Collections;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

/**
 * A handler to deal with listing the tags of an image when more than may be returned in a single response.
 */
@Component
@Singleton
public class V2TagListHandler
    implements Handler
{
  /**
   * A single helper instance is shared by all requests. It keeps no per-request fields.
   */
  private static final V2TagListHelper v2TagListHelper = new V2TagListHelper();

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Response response = context.proceed();
    // Only 200 responses with a body are paginated. Errors and empty responses are passed through
    // unchanged.
    if (response.getStatus().getCode() == HttpStatus.OK && response.getPayload() != null) {
      response = v2TagListHelper.handle(context, Collections.singletonList(response));
    }
    return response;
  }
}
