/*
 * Stand-in for the host's HTTP responses of repositories.
 */
package org.sonatype.nexus.repository.http;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;

public final class HttpResponses
{
  private HttpResponses() {
  }

  public static Response ok() {
    return new Response.Builder().status(Status.success(HttpStatus.OK)).build();
  }

  public static Response ok(@Nullable final Payload payload) {
    return new Response.Builder().status(Status.success(HttpStatus.OK)).payload(payload).build();
  }

  public static Response created() {
    return new Response.Builder().status(Status.success(201)).build();
  }

  public static Response created(@Nullable final Payload payload) {
    return new Response.Builder().status(Status.success(201)).payload(payload).build();
  }

  public static Response noContent() {
    return new Response.Builder().status(Status.success(204)).build();
  }

  public static Response notModified() {
    return new Response.Builder().status(Status.success(304)).build();
  }

  public static Response badRequest() {
    return failure(HttpStatus.BAD_REQUEST, null);
  }

  public static Response badRequest(@Nullable final String message) {
    return failure(HttpStatus.BAD_REQUEST, message);
  }

  public static Response unauthorized(@Nullable final String message) {
    return failure(401, message);
  }

  public static Response forbidden(@Nullable final String message) {
    return failure(HttpStatus.FORBIDDEN, message);
  }

  public static Response notFound() {
    return failure(HttpStatus.NOT_FOUND, null);
  }

  public static Response notFound(@Nullable final String message) {
    return failure(HttpStatus.NOT_FOUND, message);
  }

  public static Response methodNotAllowed(final String methodName, final String... allowedMethods) {
    return new Response.Builder().status(Status.failure(405, methodName + " not allowed"))
        .header("Allow", String.join(",", allowedMethods)).build();
  }

  public static Response badGateway(@Nullable final String message) {
    return failure(502, message);
  }

  public static Response serviceUnavailable() {
    return failure(503, null);
  }

  public static Response serviceUnavailable(@Nullable final String message) {
    return failure(503, message);
  }

  private static Response failure(final int code, @Nullable final String message) {
    return new Response.Builder().status(Status.failure(code, message)).build();
  }
}
