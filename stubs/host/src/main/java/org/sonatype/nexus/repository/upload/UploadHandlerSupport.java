/*
 * Stand-in for the host's upload handler base: a format's upload of components, with the fields every
 * format's form gets from the extensions.
 */
package org.sonatype.nexus.repository.upload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;

public abstract class UploadHandlerSupport
{
  private final Set<UploadDefinitionExtension> uploadDefinitionExtensions;

  protected UploadHandlerSupport(final Set<UploadDefinitionExtension> uploadDefinitionExtensions) {
    this.uploadDefinitionExtensions = uploadDefinitionExtensions;
  }

  public abstract UploadResponse handle(Repository repository, ComponentUpload upload) throws IOException;

  public abstract UploadDefinition getDefinition();

  public abstract VariableResolverAdapter getVariableResolverAdapter();

  public abstract ContentPermissionChecker contentPermissionChecker();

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
