/*
 * Stores terraform modules and provider binaries in a hosted repository, taking them from
 * component uploads and from file or stream imports. A component upload picks its branch by the
 * uploadType field and reads coordinate fields. For each asset it validates the filename, wraps
 * the payload with a content type guessed from that filename, and hands it to the hosted facet. An
 * import instead parses the asset path into coordinates and ingests the content into a temporary
 * blob with the content facet's hashing. It then stores the blob through the same hosted facet
 * calls. The upload form definition is built on first request and cached.
 */
package com.telralix.nexus.repository.terraform.internal.upload;

import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.TerraformContentValidator;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformHostedFacet;
import com.telralix.nexus.repository.terraform.internal.util.TerraformPathParser;
import com.telralix.nexus.repository.terraform.internal.util.TerraformPathParser.ParsedPath;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.repository.InvalidContentException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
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
import org.sonatype.nexus.repository.upload.UploadResponse;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.payloads.TempBlobPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.upload.UploadFieldDefinition.Type.SELECT;
import static org.sonatype.nexus.repository.upload.UploadFieldDefinition.Type.STRING;

/**
 * Terraform upload handler
 */
@Component
@Qualifier("terraform")
@Singleton
public class TerraformUploadHandler
    extends UploadHandlerSupport
{
  /**
   * Used only by parseImportPath to split import asset names into coordinates.
   */
  private static final TerraformPathParser PATH_PARSER = new TerraformPathParser();

  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapter variableResolverAdapter;

  private final TerraformContentValidator contentValidator;

  /**
   * Null until the first getDefinition call, which fills it; later calls reuse it.
   */
  private UploadDefinition definition;

  @Inject
  public TerraformUploadHandler(
      final ContentPermissionChecker contentPermissionChecker,
      @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
      final TerraformContentValidator contentValidator,
      final Set<UploadDefinitionExtension> uploadDefinitionExtensions)
  {
    super(uploadDefinitionExtensions);
    this.contentPermissionChecker = contentPermissionChecker;
    this.variableResolverAdapter = variableResolverAdapter;
    this.contentValidator = contentValidator;
  }

  @Override
  public UploadResponse handle(final Repository repository, final ComponentUpload upload) throws IOException {
    // Any trimmed value other than exactly provider, including module, takes the module branch.
    String uploadType = upload.getFields().get("uploadType").trim();
    
    if ("provider".equals(uploadType)) {
      return handleProviderUpload(repository, upload);
    } else {
      return handleModuleUpload(repository, upload);
    }
  }

  private UploadResponse handleModuleUpload(final Repository repository, final ComponentUpload upload) throws IOException {
    String namespace = upload.getFields().get("namespace").trim();
    String name = upload.getFields().get("name").trim();
    String provider = upload.getFields().get("provider").trim();
    String version = upload.getFields().get("version").trim();

    TerraformHostedFacet hostedFacet = repository.facet(TerraformHostedFacet.class);
    // assetPaths and contents stay in step: each asset adds one path and one downloaded content,
    // in the same order.
    List<String> assetPaths = new ArrayList<>();
    List<Content> contents = new ArrayList<>();

    for (AssetUpload asset : upload.getAssetUploads()) {
      Payload payload = asset.getPayload();
      String filename = extractFilenameFromPayload(payload);
      
      try {
        contentValidator.validateModuleFilename(filename);
      } catch (InvalidContentException e) {
        // A rejected filename aborts the whole upload as an IOException. Assets stored by earlier
        // passes of the loop are not removed here.
        throw new IOException("Invalid module file: " + e.getMessage());
      }

      // For example, namespace hashicorp, name consul, provider aws, version 1.0.0 and file
      // consul.tgz give /v1/modules/hashicorp/consul/aws/1.0.0/consul.tgz.
      String path = String.format("/v1/modules/%s/%s/%s/%s/%s", 
          namespace, name, provider, version, filename);
      assetPaths.add(path);

      String contentType = determineContentType(filename);
      // The wrapper replaces only the content type, so the stored asset carries the type derived
      // from the filename instead of the one the payload reported.
      Payload wrappedPayload = new PayloadWrapper(payload, contentType);

      FluentAsset fluentAsset = hostedFacet.putModule(namespace, name, provider, version, filename, wrappedPayload);
      contents.add(fluentAsset.download());
    }

    return new UploadResponse(contents, assetPaths);
  }

  private UploadResponse handleProviderUpload(final Repository repository, final ComponentUpload upload) throws IOException {
    String namespace = upload.getFields().get("namespace").trim();
    String type = upload.getFields().get("type").trim();
    String version = upload.getFields().get("version").trim();
    String os = upload.getFields().get("os").trim();
    String architecture = upload.getFields().get("architecture").trim();

    TerraformHostedFacet hostedFacet = repository.facet(TerraformHostedFacet.class);
    List<String> assetPaths = new ArrayList<>();
    List<Content> contents = new ArrayList<>();

    for (AssetUpload asset : upload.getAssetUploads()) {
      Payload payload = asset.getPayload();
      String filename = extractFilenameFromPayload(payload);
      
      try {
        // Unlike the module branch, the validator receives every coordinate together with the
        // filename.
        contentValidator.validateProviderUpload(namespace, type, version, os, architecture, filename);
      } catch (InvalidContentException e) {
        throw new IOException("Invalid provider file: " + e.getMessage());
      }

      // The provider path has no filename: hashicorp, aws, 5.0.0, linux and amd64 give
      // /v1/providers/hashicorp/aws/5.0.0/download/linux/amd64. Every asset in one upload
      // therefore gets the same path and coordinates.
      String path = String.format("/v1/providers/%s/%s/%s/download/%s/%s", 
          namespace, type, version, os, architecture);
      assetPaths.add(path);

      String contentType = determineContentType(filename);
      Payload wrappedPayload = new PayloadWrapper(payload, contentType);

      FluentAsset fluentAsset = hostedFacet.putProvider(namespace, type, version, os, architecture, wrappedPayload);
      contents.add(fluentAsset.download());
    }

    return new UploadResponse(contents, assetPaths);
  }

  @Override
  public Content handle(ImportFileConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    TerraformHostedFacet hostedFacet = repository.facet(TerraformHostedFacet.class);
    TerraformContentFacet contentFacet = repository.facet(TerraformContentFacet.class);

    // Parsing happens before any content is ingested, so a malformed asset name fails with
    // IllegalArgumentException and no blob is created.
    ParsedPath path = parseImportPath(configuration.getAssetName());

    Path contentPath = configuration.getFile().toPath();
    // A file on disk lets the platform probe its type before the filename rules apply.
    String contentType = determineContentType(contentPath);

    // Hard linking is passed through from the import configuration. Try-with-resources releases
    // the temporary blob once the asset has been stored and downloaded.
    try (TempBlob blob = contentFacet.blobs()
        .ingest(contentPath, contentType, TerraformContentFacet.HASHING, configuration.isHardLinkingEnabled())) {
      return putImported(hostedFacet, path, new TempBlobPayload(blob, contentType)).download();
    }
  }

  @Override
  public Content handle(ImportStreamConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    TerraformHostedFacet hostedFacet = repository.facet(TerraformHostedFacet.class);
    TerraformContentFacet contentFacet = repository.facet(TerraformContentFacet.class);

    ParsedPath path = parseImportPath(configuration.getAssetName());

    // A stream has no file to probe, so the type comes only from the filename parsed out of the
    // asset name.
    String contentType = determineContentType(path.getFilename());

    try (TempBlob blob = contentFacet.blobs()
        .ingest(configuration.getInputStream(), contentType, TerraformContentFacet.HASHING)) {
      return putImported(hostedFacet, path, new TempBlobPayload(blob, contentType)).download();
    }
  }

  /**
   * The module or provider archive an imported asset path names, as the hosted repository serves it.
   */
  private static ParsedPath parseImportPath(final String assetName) {
    // Only paths that parse to the module or provider kind with a filename are accepted. Any other
    // kind, or a path without a filename, raises IllegalArgumentException.
    return PATH_PARSER.parse(assetName)
        .filter(path -> path.getFilename() != null)
        .filter(path -> path.getAssetKind() == AssetKind.MODULE || path.getAssetKind() == AssetKind.PROVIDER)
        .orElseThrow(() -> new IllegalArgumentException(
            "Invalid asset name format. Expected: /v1/modules/{namespace}/{name}/{provider}/{version}/{filename}"
                + " or /v1/providers/{namespace}/{type}/{version}/download/{os}/{arch}/{filename}"));
  }

  private static FluentAsset putImported(
      final TerraformHostedFacet hostedFacet,
      final ParsedPath path,
      final TempBlobPayload payload) throws IOException
  {
    // For providers, the parsed name serves as the provider type and no filename is passed.
    // Modules pass provider and filename, as the upload branch does.
    return path.getAssetKind() == AssetKind.PROVIDER
        ? hostedFacet.putProvider(path.getNamespace(), path.getName(), path.getVersion(), path.getOs(),
            path.getArchitecture(), payload)
        : hostedFacet.putModule(path.getNamespace(), path.getName(), path.getProvider(), path.getVersion(),
            path.getFilename(), payload);
  }

  private String determineContentType(Path contentPath) {
    try {
      // probeContentType may return null or throw, and both cases fall through to the filename
      // rules.
      String detectedType = Files.probeContentType(contentPath);
      if (detectedType != null) {
        return detectedType;
      }
    } catch (Exception e) {
      // Fall through to filename-based detection
    }
    
    return determineContentType(contentPath.getFileName().toString());
  }

  private String determineContentType(String filename) {
    // The suffix checks are case-sensitive: mod.tgz gives application/gzip, while MOD.ZIP and
    // mod.tar.zst both give application/octet-stream.
    if (filename.endsWith(".tar.gz") || filename.endsWith(".tgz")) {
      return "application/gzip";
    } else if (filename.endsWith(".tar.bz2")) {
      return "application/x-bzip2";
    } else if (filename.endsWith(".tar.xz")) {
      return "application/x-xz";
    } else if (filename.endsWith(".tar")) {
      return "application/x-tar";
    } else if (filename.endsWith(".zip")) {
      return "application/zip";
    } else {
      return "application/octet-stream";
    }
  }

  private String extractFilenameFromPayload(Payload payload) {
    try {
      // Looks for a public no-argument getName on the payload's runtime class by reflection. A
      // missing method, a non-String result or a failing call all land in the catch and move on to
      // the content-type guess.
      Method getNameMethod = payload.getClass().getMethod("getName");
      String name = (String) getNameMethod.invoke(payload);
      // A null or blank name is treated the same as a missing one.
      if (name != null && !name.isBlank()) {
        return name;
      }
    } catch (Exception e) {
      // Fallback to generic name
    }
    
    // The synthetic names end in an archive suffix, so determineContentType maps them to an
    // archive type. With no content type at all, upload.tar.gz is used.
    String contentType = payload.getContentType();
    if (contentType != null) {
      if (contentType.contains("zip")) {
        return "upload.zip";
      } else if (contentType.contains("gzip") || contentType.contains("tar")) {
        return "upload.tar.gz";
      }
    }
    
    return "upload.tar.gz";
  }

  @Override
  public UploadDefinition getDefinition() {
    // Built on the first call and kept in the field, so later calls return the same definition.
    if (definition == null) {
      List<UploadFieldDefinition> componentFields = new ArrayList<>();

      // Upload type selector - determines whether a module or a provider is uploaded
      Map<String, String> uploadOptions = new LinkedHashMap<>();
      uploadOptions.put("module", "module");
      uploadOptions.put("provider", "provider");
      // The select field offers module and provider, and handle reads the chosen value back from
      // the uploadType field.
      componentFields.add(new UploadFieldDefinition(
          "uploadType",
          "Upload Type",
          String.format("Options: %s, %s", "module", "provider"),
          false,
          SELECT,
          "Upload Configuration",
          uploadOptions));

      // Common fields for both module and provider uploads
      componentFields.add(new UploadFieldDefinition(
          "namespace",
          "Namespace",
          "Namespace (e.g., hashicorp)",
          false,
          STRING,
          "Common"));
      
      // The fourth argument is false for uploadType, namespace and version, which both branches
      // read, and true for the fields only one branch reads.
      componentFields.add(new UploadFieldDefinition(
          "version",
          "Version",
          "Version (e.g., 1.0.0)",
          false,
          STRING,
          "Common"));

      // Module-specific fields
      componentFields.add(new UploadFieldDefinition(
          "name",
          "Name",
          "Module only: module name (e.g., consul)",
          true,
          STRING,
          "Module Coordinates"));
      
      // The module branch places name and provider between namespace and version in the stored
      // path.
      componentFields.add(new UploadFieldDefinition(
          "provider",
          "Provider",
          "Module only: provider name (e.g., aws)",
          true,
          STRING,
          "Module Coordinates"));

      // Provider-specific fields
      componentFields.add(new UploadFieldDefinition(
          "type",
          "Type",
          "Provider only: provider type (e.g., aws, azurerm)",
          true,
          STRING,
          "Provider Coordinates"));
      
      // The provider branch passes os and architecture both to the validator and into the storage
      // path.
      componentFields.add(new UploadFieldDefinition(
          "os",
          "Operating System",
          "Provider only: OS (linux, darwin, windows, etc.)",
          true,
          STRING,
          "Provider Coordinates"));
      
      componentFields.add(new UploadFieldDefinition(
          "architecture",
          "Architecture",
          "Provider only: architecture (amd64, arm64, 386, etc.)",
          true,
          STRING,
          "Provider Coordinates"));

      // The asset field list is empty; assets arrive through the upload's own asset list rather
      // than through declared fields.
      definition = getDefinition(
          "terraform",
          false,
          componentFields,
          Collections.emptyList(),
          null);
    }

    return definition;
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
  public boolean supportsExportImport() {
    // Reports export and import support, which the two configuration-based handle methods serve.
    return true;
  }

  /**
   * A payload view that forwards the stream and the size to the wrapped payload and substitutes
   * only the content type chosen by the handler.
   */
  private static class PayloadWrapper implements Payload {
    private final Payload delegate;
    private final String contentType;

    public PayloadWrapper(Payload delegate, String contentType) {
      this.delegate = delegate;
      this.contentType = contentType;
    }

    @Override
    public java.io.InputStream openInputStream() throws IOException {
      return delegate.openInputStream();
    }

    @Override
    public long getSize() {
      return delegate.getSize();
    }

    @Override
    public String getContentType() {
      return contentType;
    }
  }
}
