/*
 * Puts the stored firewall ignore patterns into a support zip as JSON and reads them back. export
 * wraps the store's current map in a FirewallIgnorePatternsData so JsonExporter can serialize it
 * into the config directory. restore deserializes that same type from the backup directory and
 * passes its map to the store's save, which also posts a change event.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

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

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Allows a support zip to include firewall ignore patterns data.
 */
@Component
@Qualifier("firewallIgnorePatternsExport")
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallIgnorePatternsExport
    extends JsonExporter
    implements ExportConfigData, ImportData
{
  private final FirewallIgnorePatternsStore store;

  @Autowired
  public FirewallIgnorePatternsExport(final FirewallIgnorePatternsStore store) {
    this.store = store;
  }

  @Override
  public void export(final File configDir) throws IOException {
    log.debug("Export FirewallIgnorePatterns data to {}", configDir);
    FirewallIgnorePatternsData ignorePatterns = new FirewallIgnorePatternsData();
    // load falls back to built-in defaults, so those are exported too, and restoring them writes
    // them as an explicit record.
    ignorePatterns.setRegexpsByFormat(store.load());
    exportObjectToJson(ignorePatterns, configDir);
  }

  @Override
  public void restore(final File backupDir) throws IOException {
    log.debug("Restoring FirewallIgnorePatterns data from {}", backupDir);
    Optional<FirewallIgnorePatternsData> ignorePatterns = importObjectFromJson(backupDir, FirewallIgnorePatternsData.class);
    // When the import yields nothing, the store is left untouched and no event is posted.
    ignorePatterns.ifPresent(data -> store.save(data.getRegexpsByFormat()));
  }
}
