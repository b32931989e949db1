/*
 * Support-zip export and restore of SAML users. Export reads every user from SamlUserStore and
 * writes them as JSON under the given directory. Restore reads that JSON back as SamlUserData
 * objects and passes each to store.create, one by one.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.entity.SamlUser;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.sonatype.nexus.supportzip.ExportSecurityData;
import org.sonatype.nexus.supportzip.ImportData;
import org.sonatype.nexus.supportzip.datastore.JsonExporter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("samlUserExport")
@Singleton
@ConditionalOnEdition(pro = true)
@Component
public class SamlUserExport
    extends JsonExporter
    implements ExportSecurityData, ImportData
{
  private final SamlUserStore store;

  @Inject
  public SamlUserExport(final SamlUserStore store) {
    this.store = store;
  }

  @Override
  public void export(final File baseDir) throws IOException {
    log.debug("Export SamlUser data to {}", baseDir);

    // All users are loaded in one list before any JSON is written.
    List<SamlUser> samlUsers = store.list();
    exportToJson(samlUsers, baseDir);
  }

  @Override
  public void restore(final File baseDir) throws IOException {
    log.debug("Restoring SamlUser data from {}", baseDir);

    // The JSON is read into SamlUserData, the concrete class, because the interface type cannot be
    // instantiated. Each record is created on its own, so a failure partway leaves earlier users
    // restored.
    importFromJson(baseDir, SamlUserData.class)
        .forEach(store::create);
  }
}
