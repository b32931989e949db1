/*
 * Stand-in for the host's realm manager: turns realms on in the stored realm configuration.
 */
package org.sonatype.nexus.security.realm;

import org.springframework.stereotype.Component;

@Component
public class RealmManager
{
  private final RealmConfigurationStore store;

  public RealmManager(final RealmConfigurationStore store) {
    this.store = store;
  }

  public boolean isRealmEnabled(final String realmName) {
    return store.load().getRealmNames().contains(realmName);
  }

  public synchronized void enableRealm(final String realmName) {
    RealmConfiguration configuration = store.load();
    if (!configuration.getRealmNames().contains(realmName)) {
      configuration.getRealmNames().add(realmName);
      store.save(configuration);
    }
  }
}
