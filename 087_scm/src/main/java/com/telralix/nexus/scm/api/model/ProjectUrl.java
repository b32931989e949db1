package com.telralix.nexus.scm.api.model;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * A URL, pointing to a repository (i.e. a project) hosted in a SCM provider.
 */
public interface ProjectUrl
{
  /**
   * Returns the scheme portion of the URL, if any.
   */
  String getScheme();

  /**
   * Returns the host portion of the URL.
   */
  String getHost();

  /**
   * Returns port portion of the URL.
   */
  int getPort();

  /**
   * Returns context of the URL, if any.
   */
  String getContext();

  /**
   * Returns the namespace portion of the URL.
   */
  String getNamespace();

  /**
   * Returns the project portion of the URL.
   */
  String getProject();

  /**
   * Returns the path part of the URL.
   */
  String getPath();

  /**
   * Returns the canonical URL, i.e., a rebuilt URL coming from the ProjectUrl dissected parts.
   * While this collapses all the URL forms to the same representation, this is geared at identifying
   * the same resource across its URL representations.
   */
  URI getCanonicalUrl();

  /**
   * Returns the URL as a String.
   */
  String getUrl();

  /**
   * Returns true if the repository path matches the owner path provided.
   */
  boolean pathMatches(String pathMatcher);

  /**
   * Provides just the scheme, host and port as a String for url.
   * will include port details only if specified
   */
  default String toBaseUrl() {
    return getPort() > 0 ? String.format("%s://%s:%d", getScheme(), getHost(), getPort())
        : String.format("%s://%s", getScheme(), getHost());
  }

  /**
   * Provides the scheme, host and the context in String for url.
   * will also include port details if specified.
   */
  default String toBaseUrlWithContext() {
    return toBaseUrl()+ (StringUtils.isEmpty(getContext()) ? "" : ("/" + getContext()));
  }
}
