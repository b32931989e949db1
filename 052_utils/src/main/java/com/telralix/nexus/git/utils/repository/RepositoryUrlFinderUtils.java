/*
 * String helpers for repository URLs. sanitizeUrl removes user info from http and ssh URLs and
 * then removes a trailing .git from http URLs. maskCredentialsFromUrl replaces the user info with
 * asterisks instead. Both parse with java.net.URI only when the string starts with http or ssh. A
 * string that fails to parse is returned unchanged, and blank input throws
 * IllegalArgumentException.
 */
package com.telralix.nexus.git.utils.repository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RepositoryUrlFinderUtils {

  private static final Logger log = LoggerFactory.getLogger(RepositoryUrlFinderUtils.class);

  public static String sanitizeUrl(final String urlString) {
    return stripDotGitFromUrl(Objects.requireNonNull(stripCredentialsFromUrl(urlString)));
  }

  private static String stripDotGitFromUrl(final String urlString) {
    throwExceptionIfBlank(urlString);

    if (urlString.startsWith("http") && urlString.endsWith(".git")) {
      return urlString.substring(0, urlString.length() - 4);
    }
    return urlString;
  }

  /**
   * Masks all credentials in url string with ****:****
   */
  public static String maskCredentialsFromUrl(final String urlString) {
    throwExceptionIfBlank(urlString);

    String tempUrlString = urlString;
    if (tempUrlString.startsWith("http") || tempUrlString.startsWith("ssh")) {
      try {
        URI uri = new URI(tempUrlString);
        String userInfo = uri.getUserInfo();
        if (null != userInfo) {
          tempUrlString = tempUrlString.replace(userInfo + "@", "****:****@");
        }
      }
      catch (URISyntaxException e) {
        log.debug("url '{}' is not properly formatted", tempUrlString, e);
      }
    }

    return tempUrlString;
  }

  private static String stripCredentialsFromUrl(final String urlString) {
    throwExceptionIfBlank(urlString);

    String tempUrlString = urlString;
    if (tempUrlString.startsWith("http") || tempUrlString.startsWith("ssh")) {
      try {
        URI uri = new URI(tempUrlString);
        tempUrlString = tempUrlString.replace(uri.getUserInfo() + "@", "");
      }
      catch (URISyntaxException e) {
        log.debug("url '{}' is not properly formatted", tempUrlString, e);
      }
    }

    return tempUrlString;
  }

  private static void throwExceptionIfBlank(final String urlString) {
    if (StringUtils.isBlank(urlString)) {
      throw new IllegalArgumentException("url must not be blank");
    }
  }
}
