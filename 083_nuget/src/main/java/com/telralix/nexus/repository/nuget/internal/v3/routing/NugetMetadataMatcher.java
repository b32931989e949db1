package com.telralix.nexus.repository.nuget.internal.v3.routing;

import java.util.regex.Pattern;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.PACKAGE_ID_ATTRIBUTE;

/**
 * Matchers of the V3 metadata requests (service index, registration index and leaf, catalog entry) and what
 * they find in a request.
 */
public final class NugetMetadataMatcher
{
  /**
   * "/v3/catalog/{id}.{version}.json": the id up to the first dot followed by a version.
   */
  private static final Pattern CATALOG_ENTRY = Pattern.compile(
      "^" + Pattern.quote(NugetRouteConstants.CATALOG_NXRM_PATH) + "(.+?)\\.(\\d+(?:\\.\\d+)*(?:-[0-9A-Za-z.-]+)?)\\.json$");

  private NugetMetadataMatcher() {
  }

  public static Matcher serviceIndexMatcher() {
    return new LiteralMatcher(NugetRouteConstants.SERVICE_INDEX_NXRM_PATH);
  }

  public static Matcher indexMatcher() {
    return NugetRouteConstants.getRegistrationIndexMatcher(NugetRouteConstants.REGISTRATION_NXRM_PATH);
  }

  public static Matcher leafMatcher() {
    return NugetRouteConstants.getRegistrationLeafMatcher(NugetRouteConstants.REGISTRATION_NXRM_PATH);
  }

  /**
   * Matches a catalog entry request and puts its package coordinates in the request's attributes.
   */
  public static Matcher pageLeafCatalogMatcher() {
    return context -> {
      java.util.regex.Matcher matcher = CATALOG_ENTRY.matcher(context.getRequest().getPath());
      if (!matcher.matches()) {
        return false;
      }
      context.getAttributes().set(NugetPackageCoords.class, new NugetPackageCoords(matcher.group(1), matcher.group(2)));
      return true;
    };
  }

  public static String getMetadataPackageId(final Context context) {
    return context.getAttributes().require(TokenMatcher.State.class).getTokens().get(PACKAGE_ID_ATTRIBUTE);
  }

  /**
   * The request's path below the registration service, for example "foo/1.0.0.json".
   */
  public static String getMetadataPath(final Context context) {
    return StringUtils.substringAfter(context.getRequest().getPath(), NugetRouteConstants.REGISTRATION_NXRM_PATH);
  }

  /**
   * The path of the repository signatures index a certificate request belongs to.
   */
  public static String getRepositorySignaturesSuffixId(final Context context) {
    String path = context.getRequest().getPath();
    int certificates = path.indexOf(NugetRouteConstants.REPOSITORY_SIGNATURES_CERTIFICATES_SUFFIX);
    return (certificates >= 0 ? path.substring(0, certificates) : StringUtils.appendIfMissing(path, "/"))
        + "index.json";
  }
}
