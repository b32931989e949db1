/*
 * Stand-in for the host's realm configuration store, held in memory and kept in the document store; the default
 * realm is active at start.
 */
package org.sonatype.nexus.security.realm;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.internal.security.realm.RealmConfigurationData;
import org.sonatype.nexus.security.internal.AuthenticatingRealmImpl;
import org.springframework.stereotype.Component;

@Component
public class RealmConfigurationStore
{
  private List<String> realmNames = new ArrayList<>(List.of(AuthenticatingRealmImpl.NAME));

  public synchronized RealmConfiguration load() {
    RealmConfiguration configuration = new RealmConfigurationData();
    configuration.setRealmNames(new ArrayList<>(realmNames));
    return configuration;
  }

  public synchronized void save(final RealmConfiguration configuration) {
    realmNames = new ArrayList<>(configuration.getRealmNames());
    if (documents != null) {
      documents.save(KIND, KIND, load());
    }
  }

  private static final String KIND = "realms";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept configuration.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public synchronized void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    documents.read(KIND, KIND, RealmConfigurationData.class).ifPresent(kept -> realmNames = kept.getRealmNames());
    this.documents = documents;
  }
}
