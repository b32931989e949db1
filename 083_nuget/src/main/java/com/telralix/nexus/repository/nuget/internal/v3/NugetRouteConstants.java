/*
 * Builds the route matchers and path constants for the NuGet V3 endpoints this repository serves.
 * The string constants give the local path prefixes. REWRITE_PATH_BY_RESOURCE maps service-index
 * resource type names to those prefixes. The static factory methods assemble TokenMatcher
 * templates from a caller-supplied prefix plus the token names and extensions in
 * NugetServiceConstants.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.CONTENT_RESOURCE_NAME;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.INDEX_NAME;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.MANIFEST_EXTENSION;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.PACKAGE_EXTENSION;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.PACKAGE_ID_ATTRIBUTE;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.PACKAGE_ID_ATTRIBUTE_2;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.PACKAGE_ID_PLUS_PACKAGE_VERSION_ATTRIBUTE;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.PACKAGE_VERSION_ATTRIBUTE;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.REGISTRATION_RESOURCE_NAME;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.SEARCH_RESOURCE_NAME;

/**
 * A holder for route constants used by Nuget V3 routes.
 */
public final class NugetRouteConstants
{
  public static final String SERVICE_INDEX_NXRM_PATH = "/index.json";

  public static final String SEARCH_NXRM_PATH = "/v3/query/";

  /**
   * Token template that captures the path segment after the search prefix as the id attribute.
   */
  public static final String SEARCH_ROUTE_TOKEN_PATTERN = SEARCH_NXRM_PATH + "{id}";

  public static final String REGISTRATION_NXRM_PATH = "/v3/registration/";

  public static final String CATALOG_NXRM_PATH = "/v3/catalog/";

  public static final String PAGE_KEY = "page";

  public static final String CONTENT_NXRM_PATH = "/v3/content/";

  public static final String REPOSITORY_SIGNATURES_PATH = "/v3/repository-signatures/";

  public static final String REPOSITORY_SIGNATURES_CERTIFICATES_SUFFIX = "certificates";

  public static final String REPOSITORY_SIGNATURES_CERTIFICATES_CRT = ".crt";

  /**
   * Also the delimiter NugetRegistrationLeafHandler passes to String.split, where it is read as a
   * regular expression; a slash has no special meaning there.
   */
  public static final String URL_PATH_SEPARATOR = "/";

  /**
   * ImmutableMap.of keeps insertion order, so iteration yields search, then registration, then
   * content. A lookup with any resource type outside these three returns null.
   */
  public static final Map<String, String> REWRITE_PATH_BY_RESOURCE = ImmutableMap.of(SEARCH_RESOURCE_NAME, SEARCH_NXRM_PATH,
      REGISTRATION_RESOURCE_NAME, REGISTRATION_NXRM_PATH,
      CONTENT_RESOURCE_NAME, CONTENT_NXRM_PATH);

  private NugetRouteConstants() { }

  /**
   * With the prefix "/v3/content/", the template is
   * "/v3/content/{package_id}/{package_version}/{package_id_plus_package_version}.nupkg". The
   * prefix must end with a slash, because none is inserted before the first token.
   */
  public static Matcher getContentMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix +
        "{" +
        PACKAGE_ID_ATTRIBUTE +
        "}/{" +
        PACKAGE_VERSION_ATTRIBUTE +
        "}/{" +
        PACKAGE_ID_PLUS_PACKAGE_VERSION_ATTRIBUTE +
        "}" +
        PACKAGE_EXTENSION);
  }

  /**
   * Same shape as the content matcher, but the file-name token is package_id_2 and the extension
   * is .nuspec. The id in the folder and the id in the file name are therefore captured as
   * separate attributes.
   */
  public static Matcher getManifestMatcher(final String manifestPathPrefix) {
    return new TokenMatcher(manifestPathPrefix +
        "{" +
        PACKAGE_ID_ATTRIBUTE +
        "}/{" +
        PACKAGE_VERSION_ATTRIBUTE +
        "}/{" +
        PACKAGE_ID_ATTRIBUTE_2 +
        "}" +
        MANIFEST_EXTENSION);
  }

  /**
   * Either form matches: an index.json under an extra {index} segment before the package id, or an
   * index.json directly under the package id.
   */
  public static Matcher getVersionsMatcher(final String versionPathPrefix) {
    return LogicMatchers.or(
        new TokenMatcher(versionPathPrefix + "{index}/{package_id}/" + INDEX_NAME),
        new TokenMatcher(versionPathPrefix + "{package_id}/" + INDEX_NAME)
    );
  }

  public static Matcher getRegistrationIndexMatcher(final String registrationIndexPrefix) {
    return new TokenMatcher(registrationIndexPrefix + "{package_id}/" + INDEX_NAME);
  }

  /**
   * Unlike the index matcher, the last segment is a token, package_version, followed by a literal
   * .json, so any file name ending in .json under a package id fits.
   */
  public static Matcher getRegistrationLeafMatcher(final String registrationIndexPrefix) {
    return new TokenMatcher(registrationIndexPrefix + "{package_id}/{package_version}.json");
  }
}
