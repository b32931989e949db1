/*
 * Stand-in for Restlet 1.x (no registry serves it): an HTTP status.
 */
package org.restlet.data;

public final class Status
{
  public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400);

  public static final Status CLIENT_ERROR_PAYMENT_REQUIRED = new Status(402);

  public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403);

  public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404);

  public static final Status SERVER_ERROR_INTERNAL = new Status(500);

  private final int code;

  public Status(final int code) {
    this.code = code;
  }

  public boolean isSuccess() {
    return code >= 200 && code < 300;
  }

  public boolean isError() {
    return code >= 400;
  }

  public int getCode() {
    return code;
  }

  /**
   * Only the code, such as "404"; Restlet's status also prints its reason phrase, as "Not Found
   * (404)".
   */
  @Override
  public String toString() {
    return String.valueOf(code);
  }

  public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405);

  public static final Status SUCCESS_NO_CONTENT = new Status(204);

  public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503);

  public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501);

  public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401);

  public static final Status REDIRECTION_TEMPORARY = new Status(307);
}
