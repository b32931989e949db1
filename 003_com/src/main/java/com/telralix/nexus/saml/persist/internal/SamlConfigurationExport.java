/*
 * Writes the current SAML configuration to a JSON file and restores one from such a file. Export
 * loads through SamlConfigurationManager and writes a SamlConfigurationExportDTO, so certificates
 * go out as PEM text and no keys, key store bytes or password are written. Restore reads the file
 * as SamlConfigurationData and passes it to create.
 */
package com.telralix.nexus.saml.persist.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.supportzip.ExportConfigData;
import org.sonatype.nexus.supportzip.ImportData;
import org.sonatype.nexus.supportzip.datastore.JsonExporter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * JSON export/import for {@link SamlConfigurationData}'s.
 */
@Component
@ConditionalOnEdition(pro = true)
@Qualifier("samlConfigurationExport")
@Singleton
public class SamlConfigurationExport
    extends JsonExporter
    implements ExportConfigData, ImportData
{
  private final SamlConfigurationManager samlConfigurationManager;

  @Inject
  public SamlConfigurationExport(final SamlConfigurationManager samlConfigurationManager) {
    this.samlConfigurationManager = Preconditions.checkNotNull(samlConfigurationManager);
  }

  @Override
  public void export(final File file) throws IOException {
    log.debug("Export SamlConfiguration data to {}", file);
    SamlConfiguration configuration = samlConfigurationManager.loadConfiguration();
    SamlConfigurationExportDTO dto = SamlConfigurationExportDTO.from(configuration);
    exportObjectToJson(dto, file);
  }

  @Override
  public void restore(final File file) throws IOException {
    log.debug("Restoring SamlConfiguration data from {}", file);
    Optional<SamlConfigurationData> configuration = importObjectFromJson(file, SamlConfigurationData.class);
    // An empty Optional restores nothing; otherwise the data goes through create, and because an
    // exported file holds no key store password or bytes, create generates a fresh key store.
    configuration.ifPresent(samlConfigurationManager::create);
  }
}
