package com.telralix.nexus.repository.swift.internal.util;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.swift.internal.AssetKind;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.view.Payload;

import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.ASSET_KIND;
import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.ATTRIBUTES;
import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.NAME;
import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.SCOPE;
import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.VERSION;

/**
 * Class containing some common functionality used in Swift Package Repository format.
 */
public class SwiftFormatUtil {

  /**
   * Builds an attributes map from the given coordinates and asset kind.
   *
   * @param path        the asset path (must not be null)
   * @param scope       the package scope, stored if not blank
   * @param packageName the package name, stored if not blank
   * @param version     the package version, stored if not blank
   * @param assetKind   the kind of asset
   * @return attributes containing the given information
   */
  public static NestedAttributesMap extractAttributes(final String path, @Nullable String scope, @Nullable String packageName,
      @Nullable String version, final AssetKind assetKind) {
    // Fails fast on a null path or asset kind. The path itself is only checked, never stored.
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(assetKind);

    // All keys sit flat under "attributes": asset_kind always, and scope, name and version when
    // present.
    NestedAttributesMap attributes = new NestedAttributesMap(ATTRIBUTES, new HashMap<>());
    attributes.set(ASSET_KIND, assetKind.name());

    // Null, empty or whitespace-only coordinates are left out rather than stored, so readers must
    // expect missing keys.
    if (StringUtils.isNotBlank(scope)) {
      attributes.set(SCOPE, scope);
    }

    if (StringUtils.isNotBlank(packageName)) {
      attributes.set(NAME, packageName);
    }

    if (StringUtils.isNotBlank(version)) {
      attributes.set(VERSION, version);
    }


    return attributes;
  }

  /**
   * Extracts the Swift package name from a ZIP archive by reading the root directory name
   * of its first entry, expected in the form PackageName-version/.
   *
   * @param payload the ZIP archive payload
   * @param version the package version (used for matching and stripping from directory name)
   * @return the package name
   * @throws IOException if reading the ZIP payload fails
   */
  @Nonnull
  public static String extractPackageName(@Nonnull Payload payload, @Nonnull String version) throws IOException {
    // Only the first entry is read. Try-with-resources closes both streams on every exit.
    try (InputStream inputStream = payload.openInputStream();
        ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {

      ZipEntry firstEntry = zipInputStream.getNextEntry();

      // Empty or unreadable structure is reported as IllegalArgumentException, not IOException.
      if (firstEntry == null) {
        throw new IllegalArgumentException("Empty zip archive - no entries found");
      }

      String firstEntryName = firstEntry.getName();
      // The root is taken from the first entry alone, assuming every entry shares it.
      String rootDir = extractRootDirectory(firstEntryName);

      // An entry name starting with "/" gives an empty root and is rejected.
      if (rootDir == null || rootDir.isEmpty()) {
        throw new IllegalArgumentException("Invalid Swift package archive structure - no root directory found");
      }

      return stripVersionSuffix(rootDir, version);
    }
  }

  private static String extractRootDirectory(String entryName) {
    if (entryName == null || entryName.isEmpty()) {
      return null;
    }

    int firstSlash = entryName.indexOf('/');
    if (firstSlash == -1) {
      // A top-level file such as "README.md" is taken whole as the root name.
      return entryName;
    }

    return entryName.substring(0, firstSlash);
  }

  private static String stripVersionSuffix(String dirName, String version) {
    // "Alamofire-5.8.0" with version "5.8.0" gives "Alamofire". A name without the suffix, such as
    // "Alamofire-main", is returned unchanged.
    String expectedSuffix = "-" + version;

    if (dirName.endsWith(expectedSuffix)) {
      return dirName.substring(0, dirName.length() - expectedSuffix.length());
    }

    return dirName;
  }
}
