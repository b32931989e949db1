/*
 * Stand-in for the host's upload manager: hands a component upload or an import to the upload handler of the
 * repository's format (handler beans qualified by format); the component upload extensions check an upload first
 * and act on the components it stored afterwards.
 */
package org.sonatype.nexus.repository.upload;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportResult;
import org.sonatype.nexus.repository.importtask.ImportStreamConfiguration;
import org.sonatype.nexus.repository.rest.ComponentUploadExtension;
import org.sonatype.nexus.repository.view.Content;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.content.store.InternalIds.internalComponentId;
import static org.sonatype.nexus.repository.content.store.InternalIds.toExternalId;

@Component
public class UploadManager
{
  private final Map<String, UploadHandlerSupport> handlers;

  private final List<ComponentUploadExtension> extensions;

  public UploadManager(final List<UploadHandlerSupport> handlers, final List<ComponentUploadExtension> extensions) {
    this.handlers = QualifierUtil.buildQualifierBeanMap(handlers);
    this.extensions = extensions;
  }

  public Collection<UploadDefinition> getAvailableDefinitions() {
    return handlers.values().stream().map(UploadHandlerSupport::getDefinition).toList();
  }

  public UploadResponse handle(final Repository repository, final ComponentUpload upload) throws IOException {
    UploadHandlerSupport handler = handler(repository);
    extensions.forEach(extension -> extension.validate(upload));
    UploadResponse response = handler.handle(repository, upload);
    Set<EntityId> componentIds = new LinkedHashSet<>();
    for (Content content : response.contents()) {
      Asset asset = content.getAttributes().get(Asset.class);
      if (asset != null) {
        asset.component().ifPresent(component -> componentIds.add(toExternalId(internalComponentId(component))));
      }
    }
    extensions.forEach(extension -> extension.apply(repository, upload, componentIds));
    return response;
  }

  public Content handle(final ImportFileConfiguration configuration) throws IOException {
    return handler(configuration.getRepository()).handle(configuration);
  }

  public Content handle(final ImportStreamConfiguration configuration) throws IOException {
    return handler(configuration.getRepository()).handle(configuration);
  }

  public void handleAfterImport(final ImportResult importResult) throws IOException {
    handler(importResult.getRepository()).handleAfterImport(importResult);
  }

  private UploadHandlerSupport handler(final Repository repository) {
    UploadHandlerSupport handler = handlers.get(repository.getFormat().getValue());
    if (handler == null) {
      throw new UnsupportedImportException("Uploads are not supported for format " + repository.getFormat());
    }
    return handler;
  }
}
