/*
 * Backs up and restores the persisted health check configuration as JSON in a backup directory,
 * using the helpers inherited from JsonExporter. Export loads the current configuration from the
 * configuration service and writes it out. Restore reads it back as the concrete data class and
 * hands it to the same service to persist.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.impl.RepositoryHealthCheckConfigurationData;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.supportzip.ExportConfigData;
import org.sonatype.nexus.supportzip.ImportData;
import org.sonatype.nexus.supportzip.datastore.JsonExporter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link RepositoryHealthCheckConfigurationData} exporter/importer.
 *
 */
@Component
@Qualifier("repositoryHealthCheckConfigurationExport")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RepositoryHealthCheckConfigurationExport
  extends JsonExporter
  implements ExportConfigData, ImportData
{
  /**
   * The single source for export and the single sink for restore.
   */
  private final RepositoryHealthCheckConfigurationService service;

  @Autowired
  public RepositoryHealthCheckConfigurationExport(final RepositoryHealthCheckConfigurationService service) {
    this.service = service;
  }

  @Override
  public void export(final File backupDir) throws IOException {
    log.debug("Export RepositoryHealthCheckConfiguration data to {}", backupDir);

    RepositoryHealthCheckConfiguration configuration = service.load();
    // load returns null when nothing has been persisted yet, so in that case no file is written
    // instead of serializing null.
    if (configuration != null) {
      exportObjectToJson(configuration, backupDir);
    }
    else {
      log.debug("No RepositoryHealthCheckConfiguration to export");
    }
  }

  @Override
  public void restore(final File backupDir) throws IOException {
    log.debug("Restoring RepositoryHealthCheckConfiguration data from {}", backupDir);

    // The JSON is read into the concrete data class, since the interface type cannot be built by
    // the reader; an empty Optional means no backup data was found, and then nothing is saved.
    Optional<RepositoryHealthCheckConfigurationData> configuration =
      importObjectFromJson(backupDir, RepositoryHealthCheckConfigurationData.class);

    configuration.ifPresent(data -> service.save(data));
  }

}
