/*
 * header scans the package's zip entries for a root-level .nuspec, parses it, and flattens its
 * metadata into a map keyed by upper-case names. consumeItem sends the stored item's bytes through
 * that same scan while counting and hashing them. It then adds the gallery columns that the nuspec
 * cannot supply. metadata, dependencies and dependency do the flattening.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.plexus.util.xml.XmlStreamReader;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.item.StorageFileItem;

/**
 * Reads the metadata of a NuGet package: the .nuspec document at the root of the .nupkg (zip).
 */
public final class NuspecSplicer
{
  private static final String NUSPEC_EXTENSION = ".nuspec";

  /**
   * This is the name written to the hash algorithm column; the digest itself is obtained as
   * "SHA-512".
   */
  private static final String HASH_ALGORITHM = "SHA512";

  private NuspecSplicer() {
  }

  /**
   * The simple values of the nuspec's metadata by upper-case element name (ID, VERSION, TITLE, ...),
   * with DEPENDENCIES as "id:versionSpec:targetFramework" joined by "|". Fails with
   * IllegalArgumentException when the package has no nuspec, or the nuspec no id or version.
   */
  public static Map<String, String> header(final InputStream nupkg) throws IOException, XmlPullParserException {
    final ZipInputStream zip = new ZipInputStream(nupkg);
    ZipEntry entry;
    while ((entry = zip.getNextEntry()) != null) {
      final String name = entry.getName();
      // Only an entry with no '/' in its name counts, so nuspec files in subfolders are skipped
      // and the first root match wins.
      if (!name.contains("/") && name.toLowerCase(Locale.ENGLISH).endsWith(NUSPEC_EXTENSION)) {
        // toByteArray reads only up to the end of the current zip entry, and XmlStreamReader then
        // picks the encoding from those bytes.
        return metadata(Xpp3DomBuilder.build(new XmlStreamReader(new ByteArrayInputStream(ByteStreams.toByteArray(zip)))));
      }
    }
    throw new IllegalArgumentException("No " + NUSPEC_EXTENSION + " found in package");
  }

  /**
   * The full gallery row of the stored package: its nuspec values, its location (the item's uid),
   * size, SHA-512 hash, and dates (the item's last change).
   */
  public static Map<String, String> consumeItem(final StorageFileItem item) throws IOException, XmlPullParserException {
    final MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-512");
    }
    catch (final NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    final Map<String, String> data;
    final long size;
    // The counter sits below the digest, so both see the same bytes. header does not close the
    // stream, which lets the rest be drained here before the size is read.
    try (CountingInputStream counter = new CountingInputStream(item.getInputStream());
         InputStream in = new DigestInputStream(counter, digest)) {
      data = header(in);
      ByteStreams.exhaust(in); // the rest of the package, so size and hash cover all of it
      size = counter.getCount();
    }
    // One timestamp, the item's last change, fills the created, last-updated and published
    // columns.
    final String modified = ODataUtils.datetime(item.getModified());
    data.put("LOCATION", ODataUtils.toSQL(item.getRepositoryItemUid()));
    data.put("CREATED", modified);
    data.put("LASTUPDATED", modified);
    data.put("PUBLISHED", modified);
    data.put("DOWNLOADCOUNT", "0");
    data.put("VERSIONDOWNLOADCOUNT", "0");
    // A version with a hyphen counts as prerelease: "1.0.0-beta" gives true and "1.0.0" gives
    // false. VERSION cannot be null here because metadata() rejects a nuspec without it.
    data.put("ISPRERELEASE", Boolean.toString(data.get("VERSION").contains("-")));
    data.put("PACKAGESIZE", Long.toString(size));
    // The 64-byte SHA-512 digest becomes 88 characters of standard Base64.
    data.put("PACKAGEHASH", BaseEncoding.base64().encode(digest.digest()));
    data.put("PACKAGEHASHALGORITHM", HASH_ALGORITHM);
    return data;
  }

  private static Map<String, String> metadata(final Xpp3Dom nuspec) {
    final Xpp3Dom metadata = nuspec.getChild("metadata");
    final Map<String, String> data = new HashMap<String, String>();
    if (metadata != null) {
      for (final Xpp3Dom element : metadata.getChildren()) {
        // Dependencies are nested, so they get their own flattening. Any other element that has
        // children is left out.
        if ("dependencies".equals(element.getName())) {
          data.put("DEPENDENCIES", dependencies(element));
        }
        else if (element.getChildCount() == 0 && element.getValue() != null) {
          // Names are upper-cased to match the gallery columns (releaseNotes becomes
          // RELEASENOTES), and values are trimmed.
          data.put(element.getName().toUpperCase(Locale.ENGLISH), element.getValue().trim());
        }
      }
    }
    // This check comes after the loop, so a nuspec with no metadata element fails here as well.
    if (data.get("ID") == null || data.get("VERSION") == null) {
      throw new IllegalArgumentException("The " + NUSPEC_EXTENSION + " gives no package id and version");
    }
    return data;
  }

  private static String dependencies(final Xpp3Dom dependencies) {
    final List<String> result = new ArrayList<String>();
    for (final Xpp3Dom child : dependencies.getChildren()) {
      if ("group".equals(child.getName())) {
        // A group's target framework is appended to each of its dependencies. An empty group still
        // adds one "::framework" item, so the framework is not lost.
        final String framework = nullToEmpty(child.getAttribute("targetFramework"));
        if (child.getChildCount() == 0) {
          result.add("::" + framework);
        }
        for (final Xpp3Dom dependency : child.getChildren()) {
          // dependency() ends with ':', so id "A" with version "[1.0,)" in group "net40" gives
          // "A:[1.0,):net40".
          result.add(dependency(dependency) + framework);
        }
      }
      else {
        // An ungrouped dependency gets an empty framework, as in "A:1.0:".
        result.add(dependency(child));
      }
    }
    // For example "A:1.0:|B:2.0:"; a dependencies element with no children gives empty text.
    return String.join("|", result);
  }

  private static String dependency(final Xpp3Dom dependency) {
    return nullToEmpty(dependency.getAttribute("id")) + ':' + nullToEmpty(dependency.getAttribute("version")) + ':';
  }

  private static String nullToEmpty(final String text) {
    return text != null ? text : "";
  }
}
