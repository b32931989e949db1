/*
 * Stand-in for the older host's web layer: the base URL of the server for the request being
 * served, kept per thread.
 */
package org.sonatype.nexus.web;

public final class BaseUrlHolder
{
  private static final ThreadLocal<String> baseUrl = new ThreadLocal<>();

  private BaseUrlHolder() {
  }

  /**
   * Kept without a trailing slash.
   */
  public static void set(final String url) {
    baseUrl.set(url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
  }

  /**
   * Null outside of a request.
   */
  public static String get() {
    return baseUrl.get();
  }

  public static void unset() {
    baseUrl.remove();
  }
}
