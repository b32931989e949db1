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

  /**
   * Turns the realm on (last in the order) or off.
   */
  public synchronized void enableRealm(final String realmName, final boolean enable) {
    if (enable) {
      enableRealm(realmName);
    }
    else {
      RealmConfiguration configuration = store.load();
      if (configuration.getRealmNames().remove(realmName)) {
        store.save(configuration);
      }
    }
  }

  private org.springframework.beans.factory.ObjectProvider<org.apache.shiro.realm.Realm> realms;

  @org.springframework.beans.factory.annotation.Autowired
  public void setRealms(final org.springframework.beans.factory.ObjectProvider<org.apache.shiro.realm.Realm> realms) {
    this.realms = realms;
  }

  /**
   * The realms the server has (the active ones only unless all are asked for).
   */
  public java.util.List<SecurityRealm> getAvailableRealms(final boolean includeInactive) {
    return realms.orderedStream().map(org.apache.shiro.realm.Realm::getName)
        .filter(name -> includeInactive || isRealmEnabled(name))
        .map(name -> new SecurityRealm(name, name)).toList();
  }

  /**
   * The ids of the realms turned on, in order (only those the server has unless all are asked for).
   */
  public java.util.List<String> getConfiguredRealmIds(final boolean knownOnly) {
    java.util.List<String> configured = new java.util.ArrayList<>(store.load().getRealmNames());
    if (knownOnly) {
      java.util.Set<String> known = realms.orderedStream().map(org.apache.shiro.realm.Realm::getName)
          .collect(java.util.stream.Collectors.toSet());
      configured.removeIf(name -> !known.contains(name));
    }
    return configured;
  }
}
