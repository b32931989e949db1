/*
 * Stores Cargo content in a hosted repository from three sources: a multi-asset component upload,
 * a file import and a stream import. Each path first checks the content permission for the target
 * path through ensurePermitted, then hands the payload to the repository's CargoContentFacet,
 * which returns the stored Content. The upload definition that describes the directory and
 * filename fields is built on first request and then reused from a field.
 */
package com.telralix.nexus.repository.cargo.internal.hosted;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.repository.cargo.internal.facets.CargoContentFacet;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportStreamConfiguration;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.upload.AssetUpload;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.upload.UploadDefinition;
import org.sonatype.nexus.repository.upload.UploadFieldDefinition;
import org.sonatype.nexus.repository.upload.UploadHandlerSupport;
import org.sonatype.nexus.repository.upload.UploadRegexMap;
import org.sonatype.nexus.repository.upload.UploadResponse;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.PartPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.payloads.TempBlobPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Handler for uploading new content.
 */
@Component
@Qualifier("cargo")
@Singleton
public class CargoUploadHandler
    extends UploadHandlerSupport
{
  /**
   * Per-asset field holding the file name; it is also the target of the upload regex, so a whole
   * uploaded name lands here.
   */
  protected static final String FILENAME = "filename";

  /**
   * Component-level field giving the base directory that every asset path is built under.
   */
  private static final String DIRECTORY = "directory";

  private static final String DIRECTORY_HELP_TEXT = "Destination for uploaded files (e.g. /path/to/files/)";

  private static final String FIELD_GROUP_NAME = "Component attributes";

  protected final ContentPermissionChecker contentPermissionChecker;

  protected final VariableResolverAdapter variableResolverAdapter;

  /**
   * Null until the first getDefinition call, which builds it and keeps it for later calls.
   */
  protected UploadDefinition definition;

  @Inject
  public CargoUploadHandler(final ContentPermissionChecker contentPermissionChecker,
                            @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
                            final Set<UploadDefinitionExtension> uploadDefinitionExtensions) {
    super(uploadDefinitionExtensions);
    this.contentPermissionChecker = Preconditions.checkNotNull(contentPermissionChecker);
    this.variableResolverAdapter = Preconditions.checkNotNull(variableResolverAdapter);
  }

  /**
   * Both support flags must be true, and the overrides below return false, so here this always
   * throws. When enabled, all permission checks run in the loop before getResponseContents writes
   * anything.
   */
  @Override
  public UploadResponse handle(final Repository repository, final ComponentUpload upload) throws IOException {
    if (supportsUiUpload() && supportsApiUpload()) {
      String basePath = upload.getFields().get(DIRECTORY).trim();

      // Insertion order keeps the response in upload order; two assets that normalize to the same
      // path leave one entry, holding the later payload at the earlier position.
      Map<String, PartPayload> pathToPayload = new LinkedHashMap<>();
      for (AssetUpload asset : upload.getAssetUploads()) {

        // Example: directory 'crates//' and filename 'foo.crate' give 'crates///foo.crate', which
        // normalizes to '/crates/foo.crate'.
        String path = normalizePath(basePath + "/" + asset.getFields().get(FILENAME).trim());

        String pathWithPrefix = StringUtils.prependIfMissing(path, "/");
        ensurePermitted(repository.getName(), "cargo", pathWithPrefix, Collections.emptyMap());

        pathToPayload.put(path, asset.getPayload());
      }

      List<Content> responseContents = getResponseContents(repository, pathToPayload);

      // The path list comes from the same map in the same order, so it lines up with
      // responseContents entry by entry.
      return new UploadResponse(responseContents, new ArrayList<>(pathToPayload.keySet()));
    }
    else {
      throw new UnsupportedOperationException("Upload not supported");
    }
  }

  /**
   * Writes each path in map order and collects what the facet returns; an IOException ends the
   * loop after earlier entries were already written.
   */
  private List<Content> getResponseContents(final Repository repository,
                                            final Map<String, PartPayload> pathToPayload)
      throws IOException
  {
    CargoContentFacet facet = repository.facet(CargoContentFacet.class);
    List<Content> responseContents = Lists.newArrayList();

    for (Map.Entry<String, PartPayload> entry : pathToPayload.entrySet()) {
      String path = entry.getKey();

      Content content = facet.put(path, entry.getValue());
      responseContents.add(content);
    }

    return responseContents;

  }

  /**
   * Wraps the file in an ImportFileConfiguration so both file entry points share one permission
   * check and write.
   */
  @Override
  public Content handle(final Repository repository, final File content, final String path) throws IOException {
    return handle(new ImportFileConfiguration(repository, content, path));
  }

  @Override
  public Content handle(final ImportFileConfiguration configuration) throws IOException {
    ensurePermitted(configuration.getRepository().getName(), "cargo", configuration.getAssetName(),
        Collections.emptyMap());
    return doPut(configuration);
  }

  /**
   * The probed content type may be null when the file type cannot be determined. The file is
   * ingested as a temporary blob with the facet's hashing, hard-linked when the configuration
   * allows, and the blob is closed once put returns.
   */
  private Content doPut(final ImportFileConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    String path = configuration.getAssetName();
    Path contentPath = configuration.getFile().toPath();

    CargoContentFacet contentFacet = repository.facet(CargoContentFacet.class);

    String contentType = Files.probeContentType(contentPath);
    try (TempBlob blob = contentFacet.blobs()
        .ingest(contentPath, contentType, CargoContentFacet.HASHING, configuration.isHardLinkingEnabled())) {
      return contentFacet.put(path, new TempBlobPayload(blob, contentType));
    }
  }

  @Override
  public Content handle(final ImportStreamConfiguration configuration) throws IOException {
    ensurePermitted(configuration.getRepository().getName(), "cargo", configuration.getAssetName(),
        Collections.emptyMap());
    return doPut(configuration);
  }

  /**
   * A stream has no file to probe, so both the blob and the payload get a null content type.
   */
  private Content doPut(final ImportStreamConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    String path = configuration.getAssetName();

    CargoContentFacet contentFacet = repository.facet(CargoContentFacet.class);
    try (TempBlob blob = contentFacet.blobs()
        .ingest(configuration.getInputStream(), null, CargoContentFacet.HASHING)) {
      return contentFacet.put(path, new TempBlobPayload(blob, null));
    }
  }

  /**
   * Collapses every run of slashes, strips one leading and one trailing slash, then adds one
   * leading slash. Example: '//a//b/' becomes '/a/b/', then 'a/b', then '/a/b'; an empty string
   * gives '/'.
   */
  private static String normalizePath(String path) {
    String result = path.replaceAll("/+", "/");

    if (result.startsWith("/")) {
      result = result.substring(1);
    }

    if (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }

    return "/" + result;
  }

  /**
   * The regex '(.*)' captures the whole uploaded name into the filename field.
   */
  @Override
  public UploadDefinition getDefinition() {
    if (definition == null) {
      definition = getDefinition("cargo", true,
          Collections.singletonList(new UploadFieldDefinition(DIRECTORY, DIRECTORY_HELP_TEXT, false,
              UploadFieldDefinition.Type.STRING, FIELD_GROUP_NAME)),
          Collections.singletonList(new UploadFieldDefinition(FILENAME, false, UploadFieldDefinition.Type.STRING)),
          new UploadRegexMap("(.*)", FILENAME));
    }

    return definition;
  }

  public VariableResolverAdapter getVariableResolverAdapter() {
    return variableResolverAdapter;
  }

  public ContentPermissionChecker contentPermissionChecker() {
    return contentPermissionChecker;
  }

  public boolean supportsExportImport() {
    return true;
  }

  /**
   * Together with supportsApiUpload returning false, this sends the component upload handle method
   * to its exception.
   */
  @Override
  public boolean supportsUiUpload() {
    return false;
  }

  @Override
  public boolean supportsApiUpload() {
    return false;
  }
}
