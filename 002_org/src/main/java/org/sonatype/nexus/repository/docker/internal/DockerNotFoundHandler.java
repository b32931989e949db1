/*
 * Wraps the rest of the handler chain and replaces an empty GET 404 with the Docker-specific error
 * from DockerNotFound; every other response, including 404s that carry a body or answer other
 * methods, is returned unchanged.
 */
package org.sonatype.nexus.repository.docker.internal;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

/**
 * Generates custom responses for Docker Not Found Responses.
 */
@Component
@Singleton
public class DockerNotFoundHandler
    extends ComponentSupport
    implements Handler
{
  private final DockerNotFound notFound;

  @Inject
  public DockerNotFoundHandler(final DockerNotFound notFound) {
    this.notFound = notFound;
  }

  @Override
  public Response handle(Context context) throws Exception {
    String action = context.getRequest().getAction();
    Response response = context.proceed();
    if (shouldGenerateNotFoundResponse(action, response)) {
      return notFound.generate(context);
    }
    return response;
  }

  private boolean shouldGenerateNotFoundResponse(String action, Response response) {
    // All three conditions must hold; for example a GET whose downstream 404 has no payload, on a
    // BLOB asset, ends in a thrown BlobNotFound, while a 404 that already carries a body is passed
    // back as is.
    if ("GET".equals(action) && HttpStatus.NOT_FOUND == response.getStatus().getCode() && response.getPayload() == null) {
      return true;
    }
    return false;
  }
}
