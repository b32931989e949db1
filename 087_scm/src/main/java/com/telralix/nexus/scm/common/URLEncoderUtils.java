package com.telralix.nexus.scm.common;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * URL helpers.
 */
public final class URLEncoderUtils
{
  private URLEncoderUtils() {
  }

  /**
   * The context path in front of the API path of an API URL, e.g. "gitlab" for https://host/gitlab/api/v4/ and
   * "/api/v4/"; null when the API sits at the root or the URL does not hold the API path.
   */
  public static String extractContextFromUrl(final String apiUrl, final String apiPath) {
    if (StringUtils.isAnyBlank(apiUrl, apiPath)) {
      return null;
    }
    String path = URI.create(apiUrl).getPath();
    int index = path == null ? -1 : StringUtils.appendIfMissing(path, "/").indexOf(StringUtils.appendIfMissing(apiPath, "/"));
    if (index <= 0) {
      return null;
    }
    return StringUtils.strip(path.substring(0, index), "/");
  }
}
