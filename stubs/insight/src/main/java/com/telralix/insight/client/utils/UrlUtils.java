// Stand-in for the client library's UrlUtils (outside library).
package com.telralix.insight.client.utils;

public final class UrlUtils
{
  private UrlUtils() {
  }

  /**
   * Joins the parts with exactly one '/' between them; a trailing '/' of the last part stays.
   */
  public static String appendUrlPaths(final String base, final String... paths) {
    StringBuilder url = new StringBuilder(base);
    for (String path : paths) {
      boolean slashEnd = url.length() > 0 && url.charAt(url.length() - 1) == '/';
      boolean slashStart = path.startsWith("/");
      if (slashEnd && slashStart) {
        url.append(path, 1, path.length());
      }
      else if (slashEnd || slashStart || url.length() == 0) {
        url.append(path);
      }
      else {
        url.append('/').append(path);
      }
    }
    return url.toString();
  }
}
