/*
 * Stores a Swift package sent through the generic component upload, keyed by the scope, name and
 * version fields of the form. handle() trims those fields and builds one canonical archive path
 * from them, checks the coordinates through the package validator and then checks the user's
 * permission, before anything is written. Each asset payload is then put through the repository's
 * hosted facet at that path, and every success or failure is recorded with the auditor.
 * getDefinition() builds the form description once and caches it, and the last two overrides hand
 * the injected permission checker and variable resolver to the support base class.
 */
package com.telralix.nexus.repository.swift.internal.upload;

import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.facet.SwiftHostedFacet;
import com.telralix.nexus.repository.swift.internal.hosted.SwiftPackageValidator;
import com.telralix.nexus.repository.swift.internal.security.SwiftAuditor;
import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.repository.Repository;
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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.NAME;
import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.SCOPE;
import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.SWIFT;
import static com.telralix.nexus.repository.swift.internal.util.SwiftConstants.VERSION;

/**
 * Swift upload handler component.
 */
@Component
@Qualifier("swift")
@Singleton
public class SwiftUploadHandler extends UploadHandlerSupport {

  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapter variableResolverAdapter;

  private final SwiftPackageValidator packageValidator;

  private final SwiftAuditor auditor;
  
  /**
   * Null until the first getDefinition() call, which builds and caches it; every later call
   * returns the same instance.
   */
  private UploadDefinition definition;

  /**
   * The variable resolver is the bean qualified with SwiftConstants.SIMPLE ("simple"); it is
   * handed out unchanged through getVariableResolverAdapter().
   */
  @Inject
  public SwiftUploadHandler(
      final ContentPermissionChecker contentPermissionChecker,
      @Qualifier(SwiftConstants.SIMPLE) final VariableResolverAdapter variableResolverAdapter,
      final Set<UploadDefinitionExtension> uploadDefinitionExtensions,
      final SwiftPackageValidator packageValidator,
      final SwiftAuditor auditor) {
    super(uploadDefinitionExtensions);
    this.contentPermissionChecker = contentPermissionChecker;
    this.variableResolverAdapter = variableResolverAdapter;
    this.packageValidator = packageValidator;
    this.auditor = auditor;
  }

  @Override
  public UploadResponse handle(final Repository repository, final ComponentUpload upload) throws IOException {
    // Step 1: Extract and normalize coordinates from upload fields
    String name = upload.getFields().get(SwiftConstants.NAME).trim();
    // Only the scope is lowercased for paths, permissions, storage and audit; name and version
    // keep their case after trimming.
    String scope = upload.getFields().get(SwiftConstants.SCOPE).trim();
    String version = upload.getFields().get(SwiftConstants.VERSION).trim();
    String repositoryName = repository.getName();
    // For example, scope " Apple ", name "Foo" and version "1.0.0" give "/apple/Foo/1.0.0.zip",
    // the same shape as PACKAGE_DOWNLOAD_MATCHER.
    String canonicalPath = String.format("/%s/%s/%s.zip", scope.toLowerCase(), name, version);

    // Step 2: Validate coordinates (name, scope, version)
    validateCoordinates(name, scope, version, repositoryName, canonicalPath);
    // The user must be permitted to add the package at its canonical path before anything is stored.
    ensurePermitted(repositoryName, SWIFT, canonicalPath,
        Map.of(SCOPE, scope.toLowerCase(), NAME, name, VERSION, version));

    // Step 3: Get hosted facet and process uploads
    SwiftHostedFacet hostedFacet = repository.facet(SwiftHostedFacet.class);
    // Both lists grow together, one entry per stored asset, so index i of each refers to the same
    // upload.
    List<String> uploadedPaths = new ArrayList<>();
    List<Content> contents = new ArrayList<>();

    // Every asset is stored at the same canonicalPath, so the response lists that path once per
    // asset; the loop stops at the first failure, and assets already put in earlier turns are not
    // removed here.
    for (AssetUpload assetUpload : upload.getAssetUploads()) {
      Payload payload = assetUpload.getPayload();
      try {
        Content content = hostedFacet.put(canonicalPath, scope.toLowerCase(), name, version, payload);
        uploadedPaths.add(canonicalPath);
        contents.add(content);

        // Step 4: Audit successful upload
        auditor.logPackageAccessWithStatus(repositoryName, "UPLOAD", scope.toLowerCase(), name, version,
            AssetKind.PACKAGE_ARCHIVE.name(), "success");
      } catch (IOException e) {
        // Step 5: Audit failed upload
        String errorMsg = e.getMessage() != null ? e.getMessage() : "Unknown error";
        // A message starting "CONFLICT:" is audited with status 409, and any other failure with
        // 500; a null message is logged as "Unknown error".
        auditor.logAccessFailure(repositoryName, "UPLOAD", canonicalPath,
            errorMsg.replace("CONFLICT: ", ""),
            "unknown",
            e.getMessage() != null && e.getMessage().startsWith("CONFLICT:") ? 409 : 500);

        // For a conflict the caller gets a new IOException with the marker removed, for example
        // "CONFLICT: version exists" becomes "version exists", and the original is kept as the
        // cause; other IOExceptions are rethrown unchanged.
        if (e.getMessage() != null && e.getMessage().startsWith("CONFLICT:")) {
          throw new IOException(e.getMessage().replace("CONFLICT: ", ""), e);
        }
        throw e;
      }
    }

    // Reached only when every asset was stored; with no asset uploads both lists are empty.
    return new UploadResponse(contents, uploadedPaths);
  }

  /**
   * Validates Swift package coordinates (name, scope, version).
   *
   * @param name Package name
   * @param scope Package scope
   * @param version Package version
   * @param repositoryName Repository name for audit logging
   * @param canonicalPath Canonical path for audit logging
   * @throws IOException if validation fails
   */
  private void validateCoordinates(String name, String scope, String version, String repositoryName, String canonicalPath) throws IOException {
    // The validator takes the coordinates in the order scope, name, version, which differs from
    // this method's parameter order.
    try {
      packageValidator.validateCoordinates(scope, name, version);
    } catch (SwiftPackageValidator.SwiftPackageValidationException e) {
      // A rejected coordinate is audited with status 400 and the validator's message, then
      // rethrown as an IOException that keeps the validator exception as its cause.
      auditor.logAccessFailure(repositoryName, "UPLOAD", canonicalPath,
          "Coordinate validation failed: " + e.getMessage(), null, 400);
      throw new IOException("Invalid Swift package coordinates: " + e.getMessage(), e);
    }
  }

  @Override
  public UploadDefinition getDefinition() {
    // Three string fields in the "Package Coordinates" group and an empty list of asset fields
    // make up the form.
    if (definition == null) {
      List<UploadFieldDefinition> componentFields = new ArrayList<>();
      componentFields.add(new UploadFieldDefinition(SCOPE, "Scope", "Package scope (e.g., apple, vapor)",
          false, UploadFieldDefinition.Type.STRING, "Package Coordinates"));

      componentFields.add(new UploadFieldDefinition(NAME, "Name", "Package Name (e.g., Alamofire, SnapKit)",
          false, UploadFieldDefinition.Type.STRING, "Package Coordinates"));

      componentFields.add(new UploadFieldDefinition(VERSION, "Version", "Package version (e.g., 2.42.0)",
          false, UploadFieldDefinition.Type.STRING, "Package Coordinates"));

      definition = getDefinition(SWIFT, false,
          componentFields, Collections.emptyList(), null);
    }
    return definition;
  }

  @Override
  public VariableResolverAdapter getVariableResolverAdapter() {
    // Handed to the support base class, which uses it together with the permission checker below.
    return this.variableResolverAdapter;
  }

  @Override
  public ContentPermissionChecker contentPermissionChecker() {
    return this.contentPermissionChecker;
  }
}
