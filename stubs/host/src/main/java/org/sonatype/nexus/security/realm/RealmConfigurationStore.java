/*
 * Stand-in for the host's realm configuration store, held in memory; the default realm is active at start.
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
  }
}
