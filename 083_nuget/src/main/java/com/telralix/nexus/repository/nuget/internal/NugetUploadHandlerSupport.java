/*
 * Base for nuget upload handlers that holds the content permission checker and variable resolver
 * and hands them to subclasses through getters. It builds the upload definition for the nuget
 * format on first request and keeps it. Package metadata can be read from either a temporary
 * upload blob or a blob already stored, and coordinates can be turned into the id/version map used
 * elsewhere as route tokens.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.upload.UploadDefinition;
import org.sonatype.nexus.repository.upload.UploadHandlerSupport;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Nuget Upload Handler Support
 */
public abstract class NugetUploadHandlerSupport
    extends UploadHandlerSupport {
  protected final ContentPermissionChecker contentPermissionChecker;
  protected final VariableResolverAdapter variableResolverAdapter;
  /**
   * Null until the first getDefinition call fills it, after which the same definition is returned.
   */
  protected UploadDefinition definition;

  protected NugetUploadHandlerSupport(
      final ContentPermissionChecker contentPermissionCheckerr,
      final VariableResolverAdapter variableResolverAdapter,
      final Set<UploadDefinitionExtension> uploadDefinitionExtensions) {
    super(uploadDefinitionExtensions);
    this.contentPermissionChecker = contentPermissionCheckerr;
    this.variableResolverAdapter = variableResolverAdapter;
  }

  public UploadDefinition getDefinition() {
    // Computed once from the nuget format by the support class and reused on later calls.
    if (definition == null) {
      definition = getDefinition("nuget", false);
    }

    return definition;
  }

  public VariableResolverAdapter getVariableResolverAdapter() {
    return variableResolverAdapter;
  }

  public ContentPermissionChecker contentPermissionChecker() {
    return contentPermissionChecker;
  }

  protected Map<String, String> getMetadata(final TempBlob tempBlob) throws IOException, NugetPackageException {
    // The stream opened from the temporary blob is closed after packageMetadata reads it; I/O and
    // package parse failures propagate unchanged to the caller.
    try (InputStream in = tempBlob.get()) {
      return NugetPackageUtils.packageMetadata(in);
    }
  }

  protected Map<String, String> getMetadata(final Blob assetBlob) throws IOException, NugetPackageException {
    // Same parsing as for an upload, applied to a blob already held in the blob store.
    try (InputStream in = assetBlob.getInputStream()) {
      return NugetPackageUtils.packageMetadata(in);
    }
  }

  /**
   * Uses the same id and version keys that getPackageCoordinates reads from route tokens, so Foo
   * 1.0.0 gives {id=Foo, version=1.0.0}; a null coords argument throws NullPointerException.
   */
  protected Map<String, String> toMap(final NugetPackageCoords coords) {
    Map<String, String> map = new HashMap<>();
    map.put("id", coords.getId());
    map.put("version", coords.getVersion());
    return map;
  }
}
