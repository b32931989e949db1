/*
 * Holds the fixed parts of the NuGet V2 OData output: the package properties with the asset
 * attribute and EDM type of each, the service document and error templates with ${KEY}
 * placeholders, and the metadata document built once from the property list. interpolate fills a
 * template with XML-escaped values, escape is also used by ODataFeedUtils for the values it
 * writes, and toDate reads ISO dates back into Date objects.
 */
package com.telralix.nexus.repository.nuget.odata;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The OData V2 documents of the NuGet V2 API (service document, metadata, package feeds and entries) and the
 * package properties they carry, with the asset attribute each is read from.
 */
public final class ODataTemplates
{
  /**
   * Accepts ISO 8601 dates and date-times with or without an offset; text without an offset is
   * read as UTC.
   */
  private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.dateTimeParser().withZoneUTC();

  /**
   * OData property, asset attribute and EDM type of each package property.
   */
  public static final List<String[]> PROPERTIES = List.of(
      new String[]{"Id", "id", "Edm.String"},
      new String[]{"Version", "version", "Edm.String"},
      new String[]{"NormalizedVersion", "version", "Edm.String"},
      new String[]{"Title", "title", "Edm.String"},
      new String[]{"Authors", "authors", "Edm.String"},
      new String[]{"Copyright", "copyright", "Edm.String"},
      new String[]{"Created", "created", "Edm.DateTime"},
      new String[]{"Dependencies", "dependencies", "Edm.String"},
      new String[]{"Description", "description", "Edm.String"},
      new String[]{"DownloadCount", "download_count", "Edm.Int32"},
      new String[]{"GalleryDetailsUrl", "gallery_details_url", "Edm.String"},
      new String[]{"IconUrl", "icon_url", "Edm.String"},
      new String[]{"IsLatestVersion", "is_latest_version", "Edm.Boolean"},
      new String[]{"IsAbsoluteLatestVersion", "is_absolute_latest_version", "Edm.Boolean"},
      new String[]{"IsPrerelease", "is_prerelease", "Edm.Boolean"},
      new String[]{"Language", "language", "Edm.String"},
      new String[]{"LastUpdated", "last_updated", "Edm.DateTime"},
      new String[]{"Published", "published", "Edm.DateTime"},
      new String[]{"LicenseUrl", "license_url", "Edm.String"},
      new String[]{"MinClientVersion", "min_client_version", "Edm.String"},
      new String[]{"PackageHash", "package_hash", "Edm.String"},
      new String[]{"PackageHashAlgorithm", "package_hash_algorithm", "Edm.String"},
      new String[]{"PackageSize", "package_size", "Edm.Int64"},
      new String[]{"ProjectUrl", "project_url", "Edm.String"},
      new String[]{"ReleaseNotes", "release_notes", "Edm.String"},
      new String[]{"RequireLicenseAcceptance", "require_license_acceptance", "Edm.Boolean"},
      new String[]{"Summary", "summary", "Edm.String"},
      new String[]{"Tags", "tags", "Edm.String"},
      new String[]{"VersionDownloadCount", "version_download_count", "Edm.Int32"});

  /**
   * Service document template; its only placeholder is BASEURI, which ODataFeedUtils.root fills
   * with the base followed by "/".
   */
  static final String NUGET_ROOT =
      "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
          + "<service xml:base=\"${BASEURI}\" xmlns:atom=\"http://www.w3.org/2005/Atom\""
          + " xmlns:app=\"http://www.w3.org/2007/app\" xmlns=\"http://www.w3.org/2007/app\">\n"
          + "  <workspace>\n    <atom:title>Default</atom:title>\n"
          + "    <collection href=\"Packages\"><atom:title>Packages</atom:title></collection>\n"
          + "  </workspace>\n</service>\n";

  /**
   * Error template whose CODE and MESSAGE placeholders are filled by ODataFeedUtils.error.
   */
  static final String NUGET_ERROR =
      "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
          + "<m:error xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n"
          + "  <m:code>${CODE}</m:code>\n  <m:message xml:lang=\"en-US\">${MESSAGE}</m:message>\n</m:error>\n";

  /**
   * Built once when the class loads. It must stay below PROPERTIES, because static fields
   * initialize in textual order, and an earlier position would see PROPERTIES still null and fail
   * the class's initialization.
   */
  static final String NUGET_META = metadataDocument();

  private ODataTemplates() {
  }

  /**
   * A date of a feed's entry (ISO 8601, UTC where no zone is given); null stays null.
   */
  @Nullable
  public static Date toDate(@Nullable final String date) {
    // Null or empty text gives null, and text that does not parse makes Joda throw
    // IllegalArgumentException. The result keeps only the instant in milliseconds, so a value read
    // here and printed by ODataFeedUtils.datetime comes back in UTC.
    return date == null || date.isEmpty() ? null : new Date(ISO_PARSER.parseMillis(date));
  }

  /**
   * The template with each ${KEY} replaced by the value of the key, escaped for XML.
   */
  static String interpolate(final String template, final Map<String, String> data) {
    // Each key replaces all of its occurrences, and placeholders with no key in the map stay in
    // the text as they are. Example: NUGET_ERROR with CODE 404 and MESSAGE "a<b" gets
    // <m:code>404</m:code> and a&lt;b.
    String result = template;
    for (Map.Entry<String, String> entry : data.entrySet()) {
      result = result.replace("${" + entry.getKey() + "}", escape(entry.getValue()));
    }
    return result;
  }

  static String escape(@Nullable final String text) {
    if (text == null) {
      return "";
    }
    // & is replaced first, so the entities added by the later replacements are not escaped again:
    // "a<b&c" becomes "a&lt;b&amp;c", not "a&amp;lt;b...". Both quote kinds are escaped too, so
    // the result fits attribute values in either quotes.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        .replace("'", "&apos;");
  }

  private static String metadataDocument() {
    // Id and Version together form the entity key.
    StringBuilder xml = new StringBuilder()
        .append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n")
        .append("<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\n")
        .append(" <edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"")
        .append(" m:DataServiceVersion=\"2.0\">\n")
        .append("  <Schema Namespace=\"NuGetGallery\" xmlns=\"http://schemas.microsoft.com/ado/2006/04/edm\">\n")
        .append("   <EntityType Name=\"V2FeedPackage\" m:HasStream=\"true\">\n")
        .append("    <Key><PropertyRef Name=\"Id\"/><PropertyRef Name=\"Version\"/></Key>\n");
    // Writes one Property per PROPERTIES entry in list order; only Id and Version are declared
    // non-nullable, which fits the m:null values other properties may carry in entries.
    for (String[] property : PROPERTIES) {
      xml.append("    <Property Name=\"").append(property[0]).append("\" Type=\"").append(property[2])
          .append("\" Nullable=\"").append(property[0].equals("Id") || property[0].equals("Version") ? "false" : "true")
          .append("\"/>\n");
    }
    // Declares the Packages entity set and the Search and FindPackagesById function imports, both
    // GET and both returning package collections.
    return xml.append("   </EntityType>\n")
        .append("   <EntityContainer Name=\"V2FeedContext\" m:IsDefaultEntityContainer=\"true\">\n")
        .append("    <EntitySet Name=\"Packages\" EntityType=\"NuGetGallery.V2FeedPackage\"/>\n")
        .append("    <FunctionImport Name=\"Search\" EntitySet=\"Packages\"")
        .append(" ReturnType=\"Collection(NuGetGallery.V2FeedPackage)\" m:HttpMethod=\"GET\">\n")
        .append("     <Parameter Name=\"searchTerm\" Type=\"Edm.String\"/>\n")
        .append("     <Parameter Name=\"targetFramework\" Type=\"Edm.String\"/>\n")
        .append("     <Parameter Name=\"includePrerelease\" Type=\"Edm.Boolean\"/>\n    </FunctionImport>\n")
        .append("    <FunctionImport Name=\"FindPackagesById\" EntitySet=\"Packages\"")
        .append(" ReturnType=\"Collection(NuGetGallery.V2FeedPackage)\" m:HttpMethod=\"GET\">\n")
        .append("     <Parameter Name=\"id\" Type=\"Edm.String\"/>\n    </FunctionImport>\n")
        .append("   </EntityContainer>\n  </Schema>\n </edmx:DataServices>\n</edmx:Edmx>\n")
        .toString();
  }
}
