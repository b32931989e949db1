/*
 * Stand-in for the host's upload handler base: a format's upload of components, with the fields every
 * format's form gets from the extensions.
 */
package org.sonatype.nexus.repository.upload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportResult;
import org.sonatype.nexus.repository.importtask.ImportStreamConfiguration;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.selector.VariableSourceBuilder;

public abstract class UploadHandlerSupport
    extends org.sonatype.goodies.common.ComponentSupport
{
  private final Set<UploadDefinitionExtension> uploadDefinitionExtensions;

  protected UploadHandlerSupport(final Set<UploadDefinitionExtension> uploadDefinitionExtensions) {
    this.uploadDefinitionExtensions = uploadDefinitionExtensions;
  }

  public abstract UploadResponse handle(Repository repository, ComponentUpload upload) throws IOException;

  public abstract UploadDefinition getDefinition();

  /**
   * Whether the format imports files and streams.
   */
  public boolean supportsExportImport() {
    return false;
  }

  /**
   * Imports a file as an asset; a format that can't says so.
   */
  public Content handle(final ImportFileConfiguration configuration) throws IOException {
    throw new UnsupportedImportException("Import of files is not supported by this format");
  }

  /**
   * Imports a file as the asset at the path (not hard-linked).
   */
  public Content handle(final Repository repository, final File content, final String path) throws IOException {
    return handle(new ImportFileConfiguration(repository, content, path));
  }

  /**
   * Imports a stream as an asset; a format that can't says so.
   */
  public Content handle(final ImportStreamConfiguration configuration) throws IOException {
    throw new UnsupportedImportException("Import of streams is not supported by this format");
  }

  /**
   * Called after a batch of files was imported into a repository of the format.
   */
  public void handleAfterImport(final ImportResult importResult) throws IOException {
  }

  public abstract VariableResolverAdapter getVariableResolverAdapter();

  public boolean supportsUiUpload() {
    return true;
  }

  public boolean supportsApiUpload() {
    return true;
  }

  /**
   * Refuses the upload of the path to the repository unless the current user may add it.
   */
  protected void ensurePermitted(final String repositoryName, final String format, final String path,
                                 final Map<String, String> coordinates)
  {
    VariableSourceBuilder variables = new VariableSourceBuilder().addVariable("format", format)
        .addVariable("path", path);
    coordinates.forEach((key, value) -> variables.addVariable("coordinate." + key, value));
    if (!contentPermissionChecker().isPermitted(repositoryName, format, "add", variables.build())) {
      throw new AuthorizationException("Not permitted: add " + path + " to " + repositoryName);
    }
  }

  public abstract ContentPermissionChecker contentPermissionChecker();

  /**
   * The definition of a format whose uploads are one file each, the component's coordinates read from it.
   */
  protected UploadDefinition getDefinition(final String format, final boolean multipleUpload) {
    return getDefinition(format, multipleUpload, List.of(),
        List.of(new UploadFieldDefinition("asset", false, UploadFieldDefinition.Type.FILE)), null);
  }

  protected UploadDefinition getDefinition(final String format, final boolean multipleUpload,
                                           final List<UploadFieldDefinition> componentFields,
                                           final List<UploadFieldDefinition> assetFields,
                                           final UploadRegexMap regexMap)
  {
    List<UploadFieldDefinition> fields = new ArrayList<>(componentFields);
    uploadDefinitionExtensions.forEach(extension -> fields.add(extension.contribute()));
    return new UploadDefinition(format, multipleUpload, fields, assetFields, regexMap);
  }
}
