package com.telralix.nexus.repository.nuget.internal.v3.packagemetadata;

/**
 * Field names of NuGet v3 registration JSON; each value must match the JSON key exactly.
 */
final public class PackageMetadataConstants
{
  /**
   * JSON-LD constant indicating URL of an entity, {@code @id}
   */
  public static final String ID = "@id";

  /**
   * JSON-LD constant indicating type of an entity, {@code @type}
   */
  public static final String TYPE = "@type";

  /**
   * NuGet "items" JSON field
   */
  public static final String ITEMS = "items";

  /**
   * NuGet "parent" JSON field
   */
  public static final String PARENT = "parent";

  /**
   * Plain NuGet JSON field names, used as written with no "@" prefix.
   */
  public static final String REGISTRATION = "registration";

  public static final String PACKAGE_CONTENT = "packageContent";

  public static final String CATALOG_ENTRY = "catalogEntry";

  public static final String DEPENDENCY_GROUPS = "dependencyGroups";

  public static final String DEPENDENCIES = "dependencies";


  private PackageMetadataConstants() {}
}
