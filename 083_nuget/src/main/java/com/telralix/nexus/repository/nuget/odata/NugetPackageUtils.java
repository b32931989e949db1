/*
 * Reads a .nupkg stream once, front to back: the bytes pass through a counter and a SHA-512 hasher
 * before the zip reader, so size and hash cover exactly what was read from the caller. The first
 * .nuspec at the archive root is parsed with a namespace-aware DOM into a map keyed by upper-case
 * OData names, and its dependencies are flattened into the "id:range:framework|..." text that
 * FrameworkNameUtils reads back. The version is then normalized, and size, hash and hash algorithm
 * are added.
 */
package com.telralix.nexus.repository.nuget.odata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.CountingInputStream;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the metadata of a NuGet package (.nupkg): the .nuspec at the root of the archive, as OData property
 * names in upper case, with the package's size and SHA512 hash.
 */
public final class NugetPackageUtils
{
  /**
   * The hashes kept of every stored NuGet blob.
   */
  public static final List<HashAlgorithm> HASH_ALGORITHMS = ImmutableList.of(HashAlgorithm.SHA1, HashAlgorithm.SHA512);

  /**
   * Maps nuspec element local names to their keys in the metadata map; elements not listed here,
   * other than license and dependencies, are ignored.
   */
  private static final Map<String, String> NUSPEC_PROPERTIES = Map.ofEntries(
      Map.entry("id", "ID"), Map.entry("version", "VERSION"), Map.entry("title", "TITLE"),
      Map.entry("authors", "AUTHORS"), Map.entry("owners", "OWNERS"), Map.entry("description", "DESCRIPTION"),
      Map.entry("summary", "SUMMARY"), Map.entry("releaseNotes", "RELEASENOTES"), Map.entry("copyright", "COPYRIGHT"),
      Map.entry("language", "LANGUAGE"), Map.entry("projectUrl", "PROJECTURL"), Map.entry("iconUrl", "ICONURL"),
      Map.entry("licenseUrl", "LICENSEURL"), Map.entry("requireLicenseAcceptance", "REQUIRELICENSEACCEPTANCE"),
      Map.entry("tags", "TAGS"));

  private NugetPackageUtils() {
  }

  /**
   * Whether the file is V3 metadata (a .json or .nuspec) rather than a package.
   */
  public static boolean isV3Metadata(final String filename) {
    String name = filename.toLowerCase(Locale.ENGLISH);
    return name.endsWith(".json") || name.endsWith(".nuspec");
  }

  public static Map<String, String> packageMetadata(final InputStream in) throws IOException, NugetPackageException {
    Hasher sha512 = Hashing.sha512().newHasher();
    CountingInputStream counting = new CountingInputStream(in);
    Map<String, String> metadata = null;
    HashingStream hashing = new HashingStream(counting, sha512);
    // The order of wrapping matters: the counter sits under the hasher, and both sit under the zip
    // reader, so every byte the zip reader pulls is counted and hashed once.
    ZipInputStream zip = new ZipInputStream(hashing);
    ZipEntry entry;
    while ((entry = zip.getNextEntry()) != null) {
      // Only the first .nuspec at the root is parsed: a name with "/" lies in a folder, and later
      // root .nuspec files are read past without parsing.
      if (metadata == null && !entry.getName().contains("/") && entry.getName().toLowerCase(Locale.ENGLISH)
          .endsWith(".nuspec")) {
        // readAllBytes stops at the end of the current entry, so the next getNextEntry continues
        // with the following entry.
        metadata = nuspec(zip.readAllBytes());
      }
    }
    // the bytes after the archive's entries count in the size and hash as well
    hashing.transferTo(java.io.OutputStream.nullOutputStream());
    if (metadata == null) {
      throw new NugetPackageException("Package has no .nuspec at its root");
    }
    if (metadata.get("ID") == null || metadata.get("VERSION") == null) {
      throw new NugetPackageException("Package .nuspec has no id or version");
    }
    String version = metadata.get("VERSION");
    // The stored version is the normalized one; a version for which normalization gives nothing
    // ends the read with an error.
    metadata.put("VERSION", NugetDataUtils.buildNormalizeVersion(version)
        .orElseThrow(() -> new NugetPackageException("Invalid package version " + version)));
    // PACKAGESIZE is the decimal byte count, and PACKAGEHASH is the Base64 text of the SHA-512
    // digest.
    metadata.put("PACKAGESIZE", Long.toString(counting.getCount()));
    metadata.put("PACKAGEHASH", Base64.getEncoder().encodeToString(sha512.hash().asBytes()));
    metadata.put("PACKAGEHASHALGORITHM", "SHA512");
    return metadata;
  }

  private static Map<String, String> nuspec(final byte[] xml) throws NugetPackageException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A nuspec with a DOCTYPE declaration fails to parse and is reported as an unreadable
      // .nuspec.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      // Namespace awareness is needed for getLocalName, which a non-namespace-aware DOM leaves
      // null; with it, elements match by local name whatever namespace the nuspec uses.
      factory.setNamespaceAware(true);
      Element root = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
      Element metadataElement = child(root, "metadata");
      if (metadataElement == null) {
        throw new NugetPackageException("Package .nuspec has no metadata");
      }
      Map<String, String> metadata = new HashMap<>();
      // getAttribute gives the empty text for a missing attribute, so MINCLIENTVERSION is set only
      // when the attribute is present and non-empty.
      if (!metadataElement.getAttribute("minClientVersion").isEmpty()) {
        metadata.put("MINCLIENTVERSION", metadataElement.getAttribute("minClientVersion"));
      }
      NodeList children = metadataElement.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        // Only element children count, so whitespace and comment nodes between them are skipped; a
        // repeated element overwrites the earlier value.
        if (children.item(i) instanceof Element element) {
          String name = element.getLocalName();
          if (NUSPEC_PROPERTIES.containsKey(name)) {
            metadata.put(NUSPEC_PROPERTIES.get(name), element.getTextContent().trim());
          }
          else if ("license".equals(name)) {
            metadata.put("LICENSE", element.getTextContent().trim());
            // LICENSETYPE is the empty text when the license element has no type attribute.
            metadata.put("LICENSETYPE", element.getAttribute("type"));
          }
          else if ("dependencies".equals(name)) {
            metadata.put("DEPENDENCIES", dependencies(element));
          }
        }
      }
      return metadata;
    }
    catch (NugetPackageException e) {
      throw e;
    }
    catch (Exception e) {
      throw new NugetPackageException("Unreadable package .nuspec", e);
    }
  }

  /**
   * Dependencies in the OData form "id:range:framework|...", ungrouped ones without framework.
   */
  private static String dependencies(final Element dependencies) {
    // Example: a group for net45 holding A 1.0, an empty group for netstandard2.0 and an ungrouped
    // B [2.0,) give "A:1.0:net45|::netstandard2.0|B:[2.0,)".
    List<String> entries = new ArrayList<>();
    NodeList children = dependencies.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element element) {
        if ("group".equals(element.getLocalName())) {
          String framework = element.getAttribute("targetFramework");
          NodeList grouped = element.getChildNodes();
          boolean any = false;
          for (int j = 0; j < grouped.getLength(); j++) {
            if (grouped.item(j) instanceof Element dependency && "dependency".equals(dependency.getLocalName())) {
              // A group without targetFramework gives a trailing empty framework, read back as no
              // framework; a missing version gives an empty range.
              entries.add(dependency.getAttribute("id") + ":" + dependency.getAttribute("version") + ":" + framework);
              any = true;
            }
          }
          if (!any) {
            entries.add("::" + framework);
          }
        }
        else if ("dependency".equals(element.getLocalName())) {
          entries.add(element.getAttribute("id") + ":" + element.getAttribute("version"));
        }
      }
    }
    return String.join("|", entries);
  }

  /**
   * Searches direct children only and returns the first match, or null.
   */
  private static Element child(final Element parent, final String localName) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && localName.equals(element.getLocalName())) {
        return element;
      }
    }
    return null;
  }

  private static final class HashingStream
      extends java.io.FilterInputStream
  {
    private final Hasher hasher;

    HashingStream(final InputStream in, final Hasher hasher) {
      super(in);
      this.hasher = hasher;
    }

    @Override
    public int read() throws IOException {
      int b = super.read();
      // End of stream (-1) is not hashed.
      if (b >= 0) {
        hasher.putByte((byte) b);
      }
      return b;
    }

    @Override
    public int read(final byte[] bytes, final int off, final int len) throws IOException {
      int n = super.read(bytes, off, len);
      // Only bytes actually read are hashed; a count of 0 or -1 adds nothing.
      if (n > 0) {
        hasher.putBytes(bytes, off, n);
      }
      return n;
    }

    @Override
    public void close() {
      // the caller's stream stays open
    }
  }
}
