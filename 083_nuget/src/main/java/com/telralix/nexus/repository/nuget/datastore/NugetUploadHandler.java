/*
 * Stores NuGet packages in a hosted repository, arriving by component upload, by file import or by
 * stream import. Upload and non-hard-linked imports ingest the bytes into a temporary blob hashed
 * with HASH_ALGORITHMS, read the package metadata from it, check write permission on the
 * "/id/version" path, and pass the metadata and blob to ContentNugetV3HostedFacet.put. Hard-linked
 * file imports compute checksums from the file, link it in as a blob and call hardLinkPut instead.
 * Imports whose filename is V3 metadata return null, and NugetPackageException from metadata
 * parsing is rethrown as IOException.
 */
package com.telralix.nexus.repository.nuget.datastore;

import com.google.common.hash.HashCode;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.internal.NugetUploadHandlerSupport;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.utils.HardLinkHelper;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportStreamConfiguration;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.upload.AssetUpload;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.upload.UploadResponse;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.PathPayload;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.repository.nuget.odata.NugetPackageUtils.HASH_ALGORITHMS;
import static com.telralix.nexus.repository.nuget.odata.NugetPackageUtils.isV3Metadata;
import static java.util.Collections.singletonList;
import static org.sonatype.nexus.repository.importtask.AssetPathUtils.extractFilename;

/**
 * Uploader for nuget components.
 */
@Component
@Qualifier("nuget")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetUploadHandler
        extends NugetUploadHandlerSupport
{
  /**
   * Stands in for the filename when a stream import's asset name is empty or ends with "/", so the
   * V3 metadata check still has a name to test.
   */
  private static final String DEFAULT_PACKAGE_FILENAME = "package.nupkg";

  /**
   * Used only by the hard-link import, to turn the source file into a blob without copying it
   * through a temporary blob.
   */
  private final HardLinkHelper hardLinkHelper;

  /**
   * Computes checksums straight from the file in the hard-link path, because that path has no
   * ingest step to hash the bytes.
   */
  private final HashAlgorithmHelper hashAlgorithmHelper;

  @Autowired
  public NugetUploadHandler(final ContentPermissionChecker contentPermissionChecker,
                            @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
                            final Set<UploadDefinitionExtension> uploadDefinitionExtensions,
                            final HardLinkHelper hardLinkHelper,
                            final HashAlgorithmHelper hashAlgorithmHelper) {
    super(contentPermissionChecker, variableResolverAdapter, uploadDefinitionExtensions);

    this.hardLinkHelper = checkNotNull(hardLinkHelper);
    this.hashAlgorithmHelper = checkNotNull(hashAlgorithmHelper);
  }


  /**
   * Only the first asset of the upload is read; any further assets are ignored, and an empty asset
   * list fails on get(0).
   */
  @Override
  public UploadResponse handle(final Repository repository, final ComponentUpload componentUpload)
      throws IOException
  {
    checkNotNull(repository);
    checkNotNull(componentUpload);
    AssetUpload assetUpload = componentUpload.getAssetUploads().get(0);
    Payload payload = assetUpload.getPayload();
    ContentFacet contentFacet = repository.facet(ContentFacet.class);
    // The temporary blob is closed when this block ends, so put must finish all use of it inside
    // the block.
    try (TempBlob tempBlob = contentFacet.blobs().ingest(payload, HASH_ALGORITHMS)) {
      Map<String, String> metadata = getMetadata(tempBlob);
      // The permission check runs before put, so if it fails nothing is stored.
      NugetPackageCoords nugetPackageCoords = getNugetPackageCoords(repository, metadata);

      ContentNugetV3HostedFacet hostedFacet = repository.facet(ContentNugetV3HostedFacet.class);

      Content c = hostedFacet.put(metadata, tempBlob);
      log.debug("Added nuget component {}", nugetPackageCoords);
      // The response carries the stored content plus the coordinates' string form as the single
      // created-component entry.
      return new UploadResponse(c, singletonList(nugetPackageCoords.toString()));
    }
    catch (final NugetPackageException e) {
      throw new IOException("Unable to get valid component from supplied file", e);
    }
  }

  /**
   * Wraps the arguments in an ImportFileConfiguration, so this overload gets the same V3 metadata
   * skip and hard-link choice as the configuration overload.
   */
  @Override
  public Content handle(final Repository repository, final File content, final String path)
      throws IOException
  {
    checkNotNull(repository);
    checkNotNull(content);
    checkNotNull(path);

    return handle(new ImportFileConfiguration(repository, content, path));
  }

  /**
   * When the {@link ImportFileConfiguration#hardLinkingEnabled} flag is set to {@code true} it handles the hard-linking
   * import otherwise a standard import is used.
   */
  @Override
  public Content handle(final ImportFileConfiguration configuration) throws IOException {
    checkNotNull(configuration);

    String filename = configuration.getFile().getName();
    // Returning null marks the file as skipped; only package files are imported.
    if (isV3Metadata(filename)) {
      log.trace("Skipping {} as we only care about NuGet packages.", filename);
      return null;
    }

    // Only call the handleHardlinkImport method if hardLinkingEnabled is set to true
    if (configuration.isHardLinkingEnabled()) {
      return handleHardlinkImport(configuration);
    }

    return handleImport(configuration);
  }

  private Content handleHardlinkImport(final ImportFileConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    File assetFile = configuration.getFile();
    ContentNugetV3HostedFacet hostedFacet = repository.facet(ContentNugetV3HostedFacet.class);

    // All HASH_ALGORITHMS are computed here; SHA-1 picks out the hard-linked blob, and the full
    // map goes to hardLinkPut so the stored asset carries every checksum.
    Map<HashAlgorithm, HashCode> checksums = hashAlgorithmHelper.calculateChecksums(assetFile, HASH_ALGORITHMS);
    HashCode sha1HashCode = checksums.get(HashAlgorithm.SHA1);
    Blob hardLinkingBlob = hardLinkHelper.ingestHardLink(repository, assetFile, sha1HashCode);
    try {
      // Metadata is read from the linked blob itself, so a file that is not a valid package fails
      // only after the link has been made.
      Map<String, String> metadata = getMetadata(hardLinkingBlob);
      return hostedFacet.hardLinkPut(metadata, hardLinkingBlob, checksums);
    }
    catch (final NugetPackageException e) {
      throw new IOException("Unable to get valid component from supplied file", e);
    }
  }

  private Content handleImport(final ImportFileConfiguration configuration) throws IOException {
    try {
      Repository repository = configuration.getRepository();
      File content = configuration.getFile();

      // The payload has no content type, and it is closed once the import returns or throws.
      try (Payload payload = new PathPayload(content.toPath(), null)) {
        return processNuGetImportWithPayload(repository, payload);
      }
    }
    catch (NugetPackageException e) {
      throw new IOException("Unable to get valid component from supplied file", e);
    }
  }

  @Override
  public Content handle(final ImportStreamConfiguration configuration) throws IOException {
    checkNotNull(configuration);

    final String path = configuration.getAssetName();
    // For example "pkgs/" and "" both become "package.nupkg"; any other path is reduced to its
    // filename by extractFilename. A null asset name would fail on endsWith.
    final String filename = path.endsWith("/") || path.isEmpty()? DEFAULT_PACKAGE_FILENAME : extractFilename(path);

    if (isV3Metadata(filename)) {
      log.trace("Skipping {} as we only care about NuGet packages.", filename);
      return null;
    }

    final Repository repository = configuration.getRepository();
    // The lambda defers getInputStream until the payload is actually read during ingest.
    final InputStreamSupplier inputStreamSupplier = () -> configuration.getInputStream();
    final String contentType = configuration.getContentType();

    // The size is given as -1 because the stream's length is not known here.
    try (Payload payload = new StreamPayload(inputStreamSupplier, -1L, contentType)) { //NOSONAR
      return processNuGetImportWithPayload(repository, payload);
    }
    catch (final NugetPackageException e) {
      throw new IOException("Unable to get valid component from supplied file", e);
    }
  }

  /**
   * Shared by the plain file import and the stream import; unlike the component upload, it ingests
   * through NugetContentFacet's blob store.
   */
  private Content processNuGetImportWithPayload(
      final Repository repository,
      final Payload payload) throws IOException, NugetPackageException
  {
    NugetContentFacet contentFacet = repository.facet(NugetContentFacet.class);
    // As in the upload path, the temporary blob is closed after processNuGetImport returns, so
    // storing must complete within this block.
    try (TempBlob tempBlob = contentFacet.blobs().ingest(payload, HASH_ALGORITHMS)) {
      return processNuGetImport(repository, tempBlob);
    }
  }

  @Override
  public boolean supportsExportImport() {
    return true;
  }

  /**
   * Coordinates come from the metadata keys "ID" and "VERSION"; for ID "Foo" and VERSION "1.0" the
   * checked path is "/Foo/1.0" under format "nuget".
   */
  private NugetPackageCoords getNugetPackageCoords(final Repository repository, final Map<String, String> metadata) {
    NugetPackageCoords nugetPackageCoords = new NugetPackageCoords(metadata.get("ID"), metadata.get("VERSION"));
    String path = "/" + nugetPackageCoords.getId() + "/" + nugetPackageCoords.getVersion();
    ensurePermitted(repository.getName(), "nuget", path, toMap(nugetPackageCoords));
    return nugetPackageCoords;
  }

  /**
   * Same steps as the component upload, but it returns only the stored content, without the
   * coordinate list.
   */
  private Content processNuGetImport(final Repository repository, final TempBlob tempBlob)
      throws IOException, NugetPackageException
  {
    Map<String, String> metadata = getMetadata(tempBlob);
    NugetPackageCoords nugetPackageCoords = getNugetPackageCoords(repository, metadata);
    ContentNugetV3HostedFacet hostedFacet = repository.facet(ContentNugetV3HostedFacet.class);

    Content c = hostedFacet.put(metadata, tempBlob);
    log.debug("Added nuget component {}", nugetPackageCoords);
    return c;
  }
}
