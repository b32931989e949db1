/*
 * The templates are plain strings built once at class load. NUGET_META and NUGET_ENTRY are
 * generated from PROPERTIES, so the metadata document and each entry declare the same properties
 * in the same order. Callers fill a template with interpolate, which looks up each placeholder
 * name in a map and escapes the value. Placeholder names are the PROPERTIES names in upper case,
 * so a gallery row map can be passed straight in.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Atom/OData (v2) documents of the NuGet gallery feed. "${NAME}" marks a value that
 * {@link #interpolate} fills in; names are the upper-case gallery columns plus BASEURI, ENDPOINT,
 * LASTUPDATED, NAMESPACES, COUNT, CODE and MESSAGE.
 */
public final class ODataTemplates
{
  /**
   * The package properties as "Name" or "Name:EdmType" (Edm.String when none); each is the gallery
   * column of the same name in upper case.
   */
  private static final String[] PROPERTIES = {
      "Id", "Version", "Title", "Authors", "Copyright", "Created:DateTime", "Dependencies", "Description",
      "DownloadCount:Int32", "GalleryDetailsUrl", "IconUrl", "IsLatestVersion:Boolean",
      "IsAbsoluteLatestVersion:Boolean", "IsPrerelease:Boolean", "Language", "LastUpdated:DateTime",
      "Published:DateTime", "LicenseUrl", "PackageHash", "PackageHashAlgorithm", "PackageSize:Int64",
      "ProjectUrl", "ReportAbuseUrl", "ReleaseNotes", "RequireLicenseAcceptance:Boolean", "Summary", "Tags",
      "VersionDownloadCount:Int32"};

  /**
   * Like every template here, this uses single quotes, which is why escape() turns ' into &apos;
   * for values placed inside attributes.
   */
  private static final String XML_HEADER = "<?xml version='1.0' encoding='utf-8' standalone='yes'?>\n";

  /**
   * The id and version are quoted with &apos; because the key also sits inside single-quoted href
   * attributes. Once unescaped, it reads Packages(Id='Foo',Version='1.0').
   */
  private static final String PACKAGE_KEY = "Packages(Id=&apos;${ID}&apos;,Version=&apos;${VERSION}&apos;)";

  public static final String NUGET_ROOT = XML_HEADER
      + "<service xml:base='${BASEURI}' xmlns:atom='http://www.w3.org/2005/Atom'"
      + " xmlns:app='http://www.w3.org/2007/app' xmlns='http://www.w3.org/2007/app'>\n"
      + "  <workspace>\n"
      + "    <atom:title>Default</atom:title>\n"
      + "    <collection href='Packages'><atom:title>Packages</atom:title></collection>\n"
      + "  </workspace>\n"
      + "</service>\n";

  /**
   * Built by metadata() during class initialisation; it holds no placeholders, so it needs no
   * interpolation.
   */
  public static final String NUGET_META = metadata();

  /**
   * interpolate escapes CODE and MESSAGE, so a message containing '<' still yields well-formed
   * XML.
   */
  public static final String NUGET_ERROR = XML_HEADER
      + "<m:error xmlns:m='http://schemas.microsoft.com/ado/2007/08/dataservices/metadata'>\n"
      + "  <m:code>${CODE}</m:code>\n"
      + "  <m:message xml:lang='en-US'>${MESSAGE}</m:message>\n"
      + "</m:error>\n";

  /**
   * The start of a feed; the caller appends the entries and closes it with "&lt;/feed&gt;".
   */
  public static final String NUGET_FEED = XML_HEADER
      + "<feed xml:base='${BASEURI}'" + ODataNugetGallery.WITH_NAMESPACES + ">\n"
      + "  <title type='text'>${ENDPOINT}</title>\n"
      + "  <id>${BASEURI}/${ENDPOINT}</id>\n"
      + "  <updated>${LASTUPDATED}</updated>\n"
      + "  <link rel='self' title='${ENDPOINT}' href='${ENDPOINT}' />\n";

  /**
   * Uses the m prefix, so the enclosing feed must declare that namespace.
   */
  public static final String NUGET_INLINECOUNT = "  <m:count>${COUNT}</m:count>\n";

  /**
   * One package; its content is downloaded from "${BASEURI}/${ID}/${VERSION}".
   */
  public static final String NUGET_ENTRY = entry();

  /**
   * \w+ matches letters, digits and underscore, so "${ID}" yields the name ID, while a "${"
   * without a closing brace stays as literal text.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

  private ODataTemplates() {
  }

  /**
   * The template with each "${NAME}" replaced by the value of that name: dates as OData date-times,
   * other values as text with the characters special to XML escaped (no value gives empty text).
   * Attributes in the templates are in single quotes, so the NAMESPACES markup goes in unchanged.
   */
  public static String interpolate(final String template, final Map<String, ?> data) {
    Matcher m = PLACEHOLDER.matcher(template);
    // Twice the template length is a starting guess for the filled text; the builder grows if that
    // is not enough.
    StringBuilder buf = new StringBuilder(template.length() * 2);
    while (m.find()) {
      // A name missing from the map gives empty text, so an absent SUMMARY renders as <summary
      // type='text'></summary>.
      Object value = data.get(m.group(1));
      String text = value instanceof Date ? ODataUtils.datetime(((Date) value).getTime())
          : value != null ? value.toString() : "";
      // quoteReplacement stops '$' and '\' in a value, as in "1.0$x", from being read as group
      // references by appendReplacement.
      m.appendReplacement(buf, Matcher.quoteReplacement(escape(text)));
    }
    // appendTail adds the text after the last match, so a template without placeholders comes back
    // unchanged.
    return m.appendTail(buf).toString();
  }

  private static String escape(final String text) {
    // '&' is replaced first so the entities added for '<', '>' and ''' are not escaped a second
    // time. Double quotes are left as they are because the templates quote attributes with single
    // quotes.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
  }

  private static String entry() {
    StringBuilder xml = new StringBuilder()
        .append("  <entry${NAMESPACES}>\n")
        .append("    <id>${BASEURI}/").append(PACKAGE_KEY).append("</id>\n")
        .append("    <title type='text'>${ID}</title>\n")
        .append("    <summary type='text'>${SUMMARY}</summary>\n")
        .append("    <updated>${LASTUPDATED}</updated>\n")
        .append("    <author><name>${AUTHORS}</name></author>\n")
        .append("    <link rel='edit-media' title='V2FeedPackage' href='").append(PACKAGE_KEY).append("/$value' />\n")
        .append("    <link rel='edit' title='V2FeedPackage' href='").append(PACKAGE_KEY).append("' />\n")
        .append("    <category term='NuGetGallery.V2FeedPackage'")
        .append(" scheme='http://schemas.microsoft.com/ado/2007/08/dataservices/scheme' />\n")
        .append("    <content type='application/zip' src='${BASEURI}/${ID}/${VERSION}' />\n")
        .append("    <m:properties>\n");
    for (String property : PROPERTIES) {
      // "DownloadCount:Int32" yields <d:DownloadCount
      // m:type='Edm.Int32'>${DOWNLOADCOUNT}</d:DownloadCount>, while a plain "Title" gets no
      // m:type.
      String[] p = property.split(":");
      xml.append("      <d:").append(p[0]);
      if (p.length > 1) {
        xml.append(" m:type='Edm.").append(p[1]).append('\'');
      }
      // The placeholder is the name in upper case, which matches the keys of the gallery row maps.
      xml.append(">${").append(p[0].toUpperCase(Locale.ENGLISH)).append("}</d:").append(p[0]).append(">\n");
    }
    return xml.append("    </m:properties>\n  </entry>\n").toString();
  }

  private static String metadata() {
    StringBuilder xml = new StringBuilder(XML_HEADER)
        .append("<edmx:Edmx Version='1.0' xmlns:edmx='http://schemas.microsoft.com/ado/2007/06/edmx'>\n")
        .append("  <edmx:DataServices xmlns:m='http://schemas.microsoft.com/ado/2007/08/dataservices/metadata'")
        .append(" m:DataServiceVersion='2.0'>\n")
        .append("    <Schema Namespace='NuGetGallery' xmlns='http://schemas.microsoft.com/ado/2006/04/edm'>\n")
        .append("      <EntityType Name='V2FeedPackage' m:HasStream='true'>\n")
        .append("        <Key><PropertyRef Name='Id' /><PropertyRef Name='Version' /></Key>\n");
    for (String property : PROPERTIES) {
      String[] p = property.split(":");
      // A property without a type is Edm.String and nullable, except the key properties Id and
      // Version. Every typed property gets Nullable='false'.
      boolean string = p.length == 1;
      // For example, "Title" gives <Property Name='Title' Type='Edm.String' Nullable='true' />.
      xml.append("        <Property Name='").append(p[0]).append("' Type='Edm.").append(string ? "String" : p[1])
          .append("' Nullable='").append(string && !"Id".equals(p[0]) && !"Version".equals(p[0])).append("' />\n");
    }
    // Both functions return a collection from the Packages set over GET; of their parameters, only
    // includePrerelease is declared non-nullable.
    return xml.append("      </EntityType>\n")
        .append("      <EntityContainer Name='FeedContext_x0060_1' m:IsDefaultEntityContainer='true'>\n")
        .append("        <EntitySet Name='Packages' EntityType='NuGetGallery.V2FeedPackage' />\n")
        .append("        <FunctionImport Name='Search' EntitySet='Packages'")
        .append(" ReturnType='Collection(NuGetGallery.V2FeedPackage)' m:HttpMethod='GET'>\n")
        .append("          <Parameter Name='searchTerm' Type='Edm.String' />\n")
        .append("          <Parameter Name='targetFramework' Type='Edm.String' />\n")
        .append("          <Parameter Name='includePrerelease' Type='Edm.Boolean' Nullable='false' />\n")
        .append("        </FunctionImport>\n")
        .append("        <FunctionImport Name='FindPackagesById' EntitySet='Packages'")
        .append(" ReturnType='Collection(NuGetGallery.V2FeedPackage)' m:HttpMethod='GET'>\n")
        .append("          <Parameter Name='id' Type='Edm.String' />\n")
        .append("        </FunctionImport>\n")
        .append("      </EntityContainer>\n")
        .append("    </Schema>\n")
        .append("  </edmx:DataServices>\n")
        .append("</edmx:Edmx>\n").toString();
  }
}
