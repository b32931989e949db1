/*
 * Imports Go module files into a repository and refuses uploads from the UI or the REST API. A
 * file import is wrapped into a file import configuration. A file or stream import first passes a
 * content permission check for format "go" and the asset name. It is then ingested into a
 * temporary blob with a SHA-1 hash. Asset kind and content type are picked from the path, and the
 * asset is saved through the Go content facet under a path that starts with "/". The saved asset's
 * downloadable content is returned.
 */
package com.telralix.nexus.repository.golang.datastore.internal.hosted;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.telralix.nexus.repository.golang.AssetKind;
import com.telralix.nexus.repository.golang.datastore.GoContentFacet;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportStreamConfiguration;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.upload.UploadDefinition;
import org.sonatype.nexus.repository.upload.UploadHandlerSupport;
import org.sonatype.nexus.repository.upload.UploadResponse;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.payloads.TempBlobPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("go")
@Singleton
public class GolangUploadHandler extends UploadHandlerSupport {

  /**
   * Handed to the support class through contentPermissionChecker() for the permission check made
   * before each import.
   */
  private final ContentPermissionChecker contentPermissionChecker;

  /**
   * Qualified "simple" at injection and returned from getVariableResolverAdapter() for the support
   * class.
   */
  private final VariableResolverAdapter variableResolverAdapter;

  @Inject
  public GolangUploadHandler(final ContentPermissionChecker contentPermissionChecker,
                           @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
                           final Set<UploadDefinitionExtension> uploadDefinitionExtensions)
  {
    super(uploadDefinitionExtensions);
    // Null dependencies fail at construction with a NullPointerException, not later during an
    // import.
    this.contentPermissionChecker = Preconditions.checkNotNull(contentPermissionChecker);
    this.variableResolverAdapter = Preconditions.checkNotNull(variableResolverAdapter);
  }

  @Override
  public UploadResponse handle(Repository repository, ComponentUpload upload) throws IOException {
    // Throws instead of returning an empty response, so a caller that ignores supportsUiUpload or
    // supportsApiUpload still gets an error.
    throw new UnsupportedOperationException("UI/API upload not supported for Golang");
  }

  @Override
  public Content handle(final Repository repository, final File content, final String path) throws IOException {
    // Wraps the loose arguments so a file import goes through the same permission check and
    // storage path as a configured import.
    ImportFileConfiguration configuration = new ImportFileConfiguration(
        repository,
        content,
        path
    );
    return handle(configuration);
  }

  @Override
  public Content handle(final ImportFileConfiguration configuration) throws IOException {
    // The check runs before ingest, and no extra variables are supplied beyond the repository,
    // format and asset name.
    ensurePermitted(
        configuration.getRepository().getName(),
        "go",
        configuration.getAssetName(),
        Collections.emptyMap()
    );
    return doPut(configuration);
  }

  private Content doPut(final ImportFileConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    String path = configuration.getAssetName();
    Path contentPath = configuration.getFile().toPath();

    GoContentFacet contentFacet = repository.facet(GoContentFacet.class);
    // A file on disk can be probed for its content type, and the extension mapping is used only as
    // a fallback.
    String contentType = determineContentTypeFromPath(contentPath);

    // Try-with-resources closes the temporary blob once saving finishes or fails. The hard-linking
    // flag from the import configuration is passed through to ingest.
    try (TempBlob blob = contentFacet.blobs().ingest(
        contentPath,
        contentType,
        getHashAlgorithms(),
        configuration.isHardLinkingEnabled()))
    {
      return putContent(contentFacet, path, blob, contentType);
    }
  }

  @Override
  public Content handle(final ImportStreamConfiguration configuration) throws IOException {
    ensurePermitted(
        configuration.getRepository().getName(),
        "go",
        configuration.getAssetName(),
        Collections.emptyMap()
    );
    return doPut(configuration);
  }

  private Content doPut(final ImportStreamConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    String path = configuration.getAssetName();

    GoContentFacet contentFacet = repository.facet(GoContentFacet.class);
    // A stream has no file to probe, so the type comes only from the asset name's extension.
    String contentType = determineContentTypeFromPath(path);

    try (TempBlob blob = contentFacet.blobs().ingest(
        configuration.getInputStream(),
        contentType,
        getHashAlgorithms()))
    {
      return putContent(contentFacet, path, blob, contentType);
    }
  }

  private Content putContent(
      final GoContentFacet contentFacet,
      final String path,
      final TempBlob blob,
      final String contentType) throws IOException
  {
    // The kind is taken from the path as given, before a leading "/" is added. This works because
    // the checks look only at the ending or an inner "/@latest".
    AssetKind assetKind = determineAssetKind(path);
    return contentFacet.saveAsset(normalizePath(path), new TempBlobPayload(blob, contentType), assetKind)
        .download();
  }

  private AssetKind determineAssetKind(final String path) {
    // Order decides the result: "mod/@latest.zip" is a PACKAGE, not LATEST. A path that matches
    // none of the checks, such as "mod/@v/readme", also falls back to PACKAGE.
    if (path.endsWith(".zip")) {
      return AssetKind.PACKAGE;
    } else if (path.endsWith(".mod")) {
      return AssetKind.MODULE;
    } else if (path.endsWith(".info")) {
      return AssetKind.INFO;
    } else if (path.contains("/@latest")) {
      return AssetKind.LATEST;
    } else if (path.endsWith("/list")) {
      return AssetKind.LIST;
    }
    return AssetKind.PACKAGE; // default to package
  }

  // Ensure path starts with "/"
  private String normalizePath(final String path) {
    // For example, "example.com/mod/@v/v1.0.0.mod" becomes "/example.com/mod/@v/v1.0.0.mod", and
    // "/x/list" is left unchanged.
    if (path.startsWith("/")) {
      return path;
    }
    return "/" + path;
  }

  private List<HashAlgorithm> getHashAlgorithms() {
    // SHA-1 is the only hash computed while the blob is ingested.
    return ImmutableList.of(HashAlgorithm.SHA1);
  }

  private String determineContentTypeFromPath(final Path path) {
    try {
      // probeContentType may return null or throw. Either way the code falls through to the
      // extension mapping on the path string.
      String detectedType = Files.probeContentType(path);
      if (detectedType != null) {
        return detectedType;
      }
    } catch (Exception e) {
      // Fall through to extension-based detection
    }
    return determineContentTypeFromPath(path.toString());
  }

  private String determineContentTypeFromPath(final String assetName) {
    if (assetName.endsWith(".zip")) {
      return "application/zip";
    } else if (assetName.endsWith(".mod")) {
      return "text/plain";
    } else if (assetName.endsWith(".info")) {
      return "application/json";
    }
    return "application/octet-stream";
  }

  @Override
  public VariableResolverAdapter getVariableResolverAdapter() {
    return variableResolverAdapter;
  }

  @Override
  public ContentPermissionChecker contentPermissionChecker() {
    return contentPermissionChecker;
  }

  @Override
  public UploadDefinition getDefinition() {
    // Golang does not support UI or API upload
    return null;
  }

  @Override
  public boolean supportsExportImport() {
    // Import and export are enabled while both upload flags report false, which matches the
    // component-upload handle method throwing.
    return true;
  }

  @Override
  public boolean supportsUiUpload() {
    return false;
  }

  @Override
  public boolean supportsApiUpload() {
    return false;
  }
}
