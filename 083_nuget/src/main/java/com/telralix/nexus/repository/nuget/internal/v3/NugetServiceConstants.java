/*
 * Holds the NuGet V3 file names, extensions, service-index resource type names and route token
 * names shared by the routing, handler and group-helper code in this package.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

public final class NugetServiceConstants
{
  /**
   * Name of the index or service definition file.
   */
  public static final String INDEX_NAME = "index.json";

  /**
   * Extension for the manifest file (nuspec).
   */
  public static final String MANIFEST_EXTENSION = ".nuspec";

  /**
   * Extension for the package file (nupkg).
   */
  public static final String PACKAGE_EXTENSION = ".nupkg";

  /**
   * Its length is what NugetRegistrationLeafHandler trims from the last path segment to get the
   * version.
   */
  public static final String JSON_EXTENSION = ".json";

  /**
   * Used as keys of NugetRouteConstants.REWRITE_PATH_BY_RESOURCE; a resource is associated with a
   * name only when its type equals the string exactly.
   */
  public static final String SEARCH_RESOURCE_NAME = "SearchQueryService";

  public static final String REGISTRATION_RESOURCE_NAME = "RegistrationsBaseUrl";

  public static final String CONTENT_RESOURCE_NAME = "PackageBaseAddress";

  public static final String REPOSITORY_SIGNATURES_RESOURCE_NAME = "RepositorySignatures";

  /**
   * Token names inserted into the TokenMatcher templates in NugetRouteConstants; changing one
   * renames the attribute the matcher captures.
   */
  public static final String PACKAGE_ID_ATTRIBUTE = "package_id";

  public static final String PACKAGE_VERSION_ATTRIBUTE = "package_version";

  public static final String PACKAGE_ID_PLUS_PACKAGE_VERSION_ATTRIBUTE = "package_id_plus_package_version";

  public static final String PACKAGE_ID_ATTRIBUTE_2 = "package_id_2";

  public static final String BLOB_NOT_FOUND_MESSAGE = "The specified blob does not exist.";

  public static final String RETURNS_ORIGINAL_CONTENT = "RETURNS_ORIGINAL_CONTENT";

  private NugetServiceConstants() { }
}
