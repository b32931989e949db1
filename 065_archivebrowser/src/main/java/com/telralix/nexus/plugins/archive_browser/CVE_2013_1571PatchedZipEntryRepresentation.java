package com.telralix.nexus.plugins.archive_browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.sonatype.nexus.mime.MimeSupport;

/**
 * Streams a javadoc frame page with the frame injection hole (CVE-2013-1571) closed: the page's
 * script takes the page to show in its frame from the query string, and the patch makes it accept
 * only a relative javadoc page name (e.g. "java/lang/String.html"), so no other site is framed.
 * Pages without that script, or already fixed, are streamed unchanged.
 */
public class CVE_2013_1571PatchedZipEntryRepresentation extends ZipEntryRepresentation {

  /**
   * Lower-case name endings of the javadoc pages that carry the frame script.
   */
  public static final Collection<String> USUAL_SUSPECTS = Arrays.asList("index.html", "index.htm");

  // The vulnerable script reads the query string into targetPage with this statement.
  private static final String HOLE = "targetPage = targetPage.substring(1);";

  private static final String FIX = "\n"
      + "    if (targetPage != \"\" && !validURL(targetPage))\n"
      + "        targetPage = \"undefined\";\n"
      + "    function validURL(url) {\n"
      + "        var pos = url.indexOf(\".html\");\n"
      + "        if (pos == -1 || pos != url.length - 5)\n"
      + "            return false;\n"
      + "        var allowNumber = false;\n"
      + "        var allowSep = false;\n"
      + "        var seenDot = false;\n"
      + "        for (var i = 0; i < url.length - 5; i++) {\n"
      + "            var ch = url.charAt(i);\n"
      + "            if ('a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || ch == '$' || ch == '_') {\n"
      + "                allowNumber = true;\n"
      + "                allowSep = true;\n"
      + "            } else if ('0' <= ch && ch <= '9' || ch == '-') {\n"
      + "                if (!allowNumber)\n"
      + "                    return false;\n"
      + "            } else if (ch == '/' || ch == '.') {\n"
      + "                if (!allowSep)\n"
      + "                    return false;\n"
      + "                allowNumber = false;\n"
      + "                allowSep = false;\n"
      + "                if (ch == '.')\n"
      + "                    seenDot = true;\n"
      + "                if (ch == '/' && seenDot)\n"
      + "                    return false;\n"
      + "            } else {\n"
      + "                return false;\n"
      + "            }\n"
      + "        }\n"
      + "        return true;\n"
      + "    }";

  public CVE_2013_1571PatchedZipEntryRepresentation(final ZipInputStream zipStream, final ZipEntry entry,
                                                    final MimeSupport mimeSupport)
  {
    super(zipStream, entry, mimeSupport);
    // The patch changes the length of the entry.
    setSize(UNKNOWN_SIZE);
  }

  /**
   * Reads the whole entry, then writes it patched. ISO-8859-1 keeps every byte of the page as it
   * is, whatever its encoding.
   */
  @Override
  public void write(final OutputStream outputStream) throws IOException {
    String page;
    try (InputStream stream = getStream()) {
      page = new String(IOUtils.toByteArray(stream), StandardCharsets.ISO_8859_1);
    }
    outputStream.write(patch(page).getBytes(StandardCharsets.ISO_8859_1));
  }

  static String patch(final String page) {
    if (!page.contains(HOLE) || page.contains("validURL(")) {
      return page;
    }
    return page.replace(HOLE, HOLE + FIX);
  }
}
