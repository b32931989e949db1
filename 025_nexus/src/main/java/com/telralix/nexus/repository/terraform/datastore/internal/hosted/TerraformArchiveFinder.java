package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import com.telralix.nexus.repository.terraform.internal.constants.TerraformConstants;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

/**
 * Utility class to find Terraform archive assets by trying multiple extensions.
 */
public final class TerraformArchiveFinder
{
  /**
   * Lookups are logged at debug only, so a miss leaves no trace at the default log level.
   */
  private static final Logger log = LoggerFactory.getLogger(TerraformArchiveFinder.class);

  /**
   * Only static methods, so instances are never created.
   */
  private TerraformArchiveFinder() {
  }

  /**
   * Result of finding an archive asset.
   */
  public static class ArchiveResult {
    private final String filename;
    private final FluentAsset asset;

    public ArchiveResult(String filename, FluentAsset asset) {
      this.filename = filename;
      this.asset = asset;
    }

    public String getFilename() {
      return filename;
    }

    public FluentAsset getAsset() {
      return asset;
    }
  }

  /**
   * Find an archive asset by trying all supported module extensions.
   * Prioritizes .zip first, then longer extensions, then shorter ones.
   *
   * @param contentFacet the content facet to search in
   * @param basePath the base path (e.g., "/v1/modules/namespace/name/provider/versions/")
   * @param baseFilename the base filename without extension (e.g., "namespace-name-provider-version")
   * @return Optional containing the ArchiveResult if found, or empty if not found
   * @throws IOException if there's an error accessing content
   */
  public static Optional<ArchiveResult> findArchive(
      TerraformContentFacet contentFacet,
      String basePath,
      String baseFilename) throws IOException {
    // The download handler also uses this for provider binaries, so those binaries are matched
    // against the module extension set.
    return findArchiveWithExtensions(contentFacet, basePath, baseFilename, TerraformConstants.VALID_MODULE_EXTENSIONS);
  }

  /**
   * Find an archive asset by trying the specified set of extensions.
   *
   * @param contentFacet the content facet to search in
   * @param basePath the base path (e.g., "/v1/modules/namespace/name/provider/versions/")
   * @param baseFilename the base filename without extension (e.g., "namespace-name-provider-version")
   * @param extensions the set of extensions to try (case-sensitive)
   * @return Optional containing the ArchiveResult if found, or empty if not found
   * @throws IOException if there's an error accessing content
   */
  public static Optional<ArchiveResult> findArchiveWithExtensions(
      TerraformContentFacet contentFacet,
      String basePath,
      String baseFilename,
      Set<String> extensions) throws IOException {
    // Order extensions by priority: .zip first, then longer extensions (more specific), then shorter ones
    List<String> orderedExtensions = extensions.stream()
        .sorted(Comparator
            // First: .zip gets highest priority
            .comparing((String ext) -> !ext.equals(".zip"))
            // Then: longer extensions (more specific) come first
            .thenComparing(Comparator.comparingInt(String::length).reversed()))
        .collect(Collectors.toList());

    // The comparator sorts false before true, so ".zip" comes first, then by length descending.
    // For example {".tgz", ".zip", ".tar.gz"} gives [".zip", ".tar.gz", ".tgz"]. Extensions of
    // equal length compare as equal and have no fixed order between them. The first hit wins, so
    // if several variants are stored the earliest in this order is returned.
    for (String extension : orderedExtensions) {
      // basePath must end with "/" and each extension must carry its leading dot, e.g.
      // "/v1/modules/ns/n/p/versions/" + "ns-n-p-1.0.0" + ".zip".
      String archivePath = basePath + baseFilename + extension;
      // An IOException here ends the search at once; later extensions are not tried.
      Optional<FluentAsset> archive = contentFacet.get(archivePath);

      if (archive.isPresent()) {
        log.debug("Found archive with {} extension: {}", extension, archivePath);
        // The filename holds no directory part, only the base name plus the matched extension.
        String filename = baseFilename + extension;
        return Optional.of(new ArchiveResult(filename, archive.get()));
      }
    }

    // Also reached without any lookup when the extension set is empty.
    log.debug("Archive not found with any supported extension for: {}{}", basePath, baseFilename);
    return Optional.empty();
  }

  /**
   * Convenience method to find an archive and return its filename.
   */
  public static Optional<String> findArchiveFilename(
      TerraformContentFacet contentFacet,
      String basePath,
      String baseFilename) throws IOException {
    return findArchive(contentFacet, basePath, baseFilename).map(ArchiveResult::getFilename);
  }
}
