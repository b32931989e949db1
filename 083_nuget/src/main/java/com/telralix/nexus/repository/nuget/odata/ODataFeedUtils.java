/*
 * Builds the XML text of the NuGet V2 OData API as strings: the service document and errors from
 * templates in ODataTemplates, the metadata document as prebuilt there, and Atom feeds and single
 * entries of packages from maps of asset attributes. Each entry's properties follow
 * ODataTemplates.PROPERTIES in order, reading each attribute by its name, so entries and the
 * metadata document list the same properties. Property values are escaped for XML before they are
 * written.
 */
package com.telralix.nexus.repository.nuget.odata;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMap;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Writes the OData V2 documents of the NuGet V2 API: service document, metadata, errors, and Atom feeds and
 * entries of packages from their asset attributes.
 */
public final class ODataFeedUtils
{
  /**
   * Prints in UTC whatever the server's zone, with milliseconds and a Z offset.
   */
  private static final DateTimeFormatter ISO_PRINTER = ISODateTimeFormat.dateTime().withZoneUTC();

  private ODataFeedUtils() {
  }

  public static String root(final String base) {
    // The trailing slash makes relative hrefs such as Packages resolve below base.
    return ODataTemplates.interpolate(ODataTemplates.NUGET_ROOT, ImmutableMap.of("BASEURI", base + "/"));
  }

  public static String metadata() {
    return ODataTemplates.NUGET_META;
  }

  public static String error(final int code, final String message) {
    // A null message is written as the text "null".
    return ODataTemplates.interpolate(ODataTemplates.NUGET_ERROR,
        ImmutableMap.of("CODE", Integer.toString(code), "MESSAGE", String.valueOf(message)));
  }

  public static String datetime(final long millis) {
    return ISO_PRINTER.print(millis);
  }

  /**
   * An Atom feed of the packages, with a link to the next page where there is one.
   */
  public static String feed(final String base, final String title, final List<Map<String, Object>> packages,
                            @Nullable final String nextLink)
  {
    // The feed's id is base/title and its updated time is the moment of writing; the self link is
    // the title, relative to xml:base.
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n")
        .append("<feed xml:base=\"").append(ODataTemplates.escape(base)).append("/\"")
        .append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"")
        .append(" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"")
        .append(" xmlns=\"http://www.w3.org/2005/Atom\">\n")
        .append(" <title type=\"text\">").append(ODataTemplates.escape(title)).append("</title>\n")
        .append(" <id>").append(ODataTemplates.escape(base + "/" + title)).append("</id>\n")
        .append(" <updated>").append(datetime(System.currentTimeMillis())).append("</updated>\n")
        .append(" <link rel=\"self\" title=\"").append(ODataTemplates.escape(title)).append("\" href=\"")
        .append(ODataTemplates.escape(title)).append("\"/>\n");
    for (Map<String, Object> pkg : packages) {
      xml.append(entryElement(base, pkg));
    }
    if (nextLink != null) {
      xml.append(" <link rel=\"next\" href=\"").append(ODataTemplates.escape(nextLink)).append("\"/>\n");
    }
    return xml.append("</feed>\n").toString();
  }

  /**
   * The Atom entry of one package, standing alone.
   */
  public static String entry(final String base, final Map<String, Object> pkg) {
    // entryElement starts with " <entry>", so replaceFirst touches only the opening tag and gives
    // the lone entry the xml:base and namespaces that a feed would otherwise supply.
    return "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
        + entryElement(base, pkg).replaceFirst("<entry>",
        "<entry xml:base=\"" + ODataTemplates.escape(base) + "/\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/"
            + "dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
            + " xmlns=\"http://www.w3.org/2005/Atom\">");
  }

  private static String entryElement(final String base, final Map<String, Object> pkg) {
    String id = String.valueOf(pkg.get("id"));
    String version = String.valueOf(pkg.get("version"));
    // A missing id or version is written as the text "null"; the key has the form
    // Packages(Id='Foo',Version='1.0.0').
    String self = "Packages(Id='" + id + "',Version='" + version + "')";
    StringBuilder xml = new StringBuilder(" <entry>\n")
        .append("  <id>").append(ODataTemplates.escape(base + "/" + self)).append("</id>\n")
        .append("  <category term=\"NuGetGallery.V2FeedPackage\"")
        .append(" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n")
        .append("  <link rel=\"edit\" title=\"V2FeedPackage\" href=\"").append(ODataTemplates.escape(self))
        .append("\"/>\n")
        .append("  <title type=\"text\">").append(ODataTemplates.escape(id)).append("</title>\n")
        .append("  <summary type=\"text\">").append(ODataTemplates.escape(text(pkg.get("summary"))))
        .append("</summary>\n")
        .append("  <updated>").append(text(date(pkg.get("last_updated")))).append("</updated>\n")
        .append("  <author><name>").append(ODataTemplates.escape(text(pkg.get("authors")))).append("</name></author>\n")
        .append("  <content type=\"application/zip\" src=\"")
        .append(ODataTemplates.escape(base + "/" + id + "/" + version)).append("\"/>\n")
        .append("  <m:properties>\n");
    // Each property[] holds the OData name, attribute name and EDM type; types other than
    // Edm.String get m:type, and an absent value is written as m:null, for example
    // <d:DownloadCount m:type="Edm.Int32" m:null="true"/>.
    for (String[] property : ODataTemplates.PROPERTIES) {
      Object value = pkg.get(property[1]);
      // Dates are converted before the null check, so a missing date stays null.
      if ("Edm.DateTime".equals(property[2])) {
        value = date(value);
      }
      xml.append("   <d:").append(property[0]);
      if (!"Edm.String".equals(property[2])) {
        xml.append(" m:type=\"").append(property[2]).append("\"");
      }
      if (value == null) {
        xml.append(" m:null=\"true\"/>\n");
      }
      else {
        xml.append(">").append(ODataTemplates.escape(value.toString())).append("</d:").append(property[0]).append(">\n");
      }
    }
    return xml.append("  </m:properties>\n </entry>\n").toString();
  }

  /**
   * A stored date (a date, its milliseconds or its text) as OData writes it.
   */
  @Nullable
  private static String date(@Nullable final Object value) {
    // A Date or Number is printed as UTC ISO text; any other value, such as stored text, is passed
    // through as is, and null stays null.
    if (value instanceof Date date) {
      return datetime(date.getTime());
    }
    if (value instanceof Number millis) {
      return datetime(millis.longValue());
    }
    return value != null ? value.toString() : null;
  }

  private static String text(@Nullable final Object value) {
    // Null becomes empty text, so the summary and author elements are written empty rather than
    // left out.
    return value != null ? value.toString() : "";
  }
}
