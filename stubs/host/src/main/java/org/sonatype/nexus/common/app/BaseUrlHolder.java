/*
 * Stand-in for the host's base URL holder: the server's URL as the current request reached it ("" outside a
 * request).
 */
package org.sonatype.nexus.common.app;

public final class BaseUrlHolder
{
  private static final ThreadLocal<String> BASE_URL = new ThreadLocal<>();

  private BaseUrlHolder() {
  }

  public static void set(final String baseUrl) {
    BASE_URL.set(baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
  }

  public static String get() {
    String baseUrl = BASE_URL.get();
    return baseUrl != null ? baseUrl : "";
  }

  public static void unset() {
    BASE_URL.remove();
  }
}
