/*
 * Stand-in for the host's stored realm configuration.
 */
package org.sonatype.nexus.internal.security.realm;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.security.realm.RealmConfiguration;

public class RealmConfigurationData
    implements RealmConfiguration
{
  private List<String> realmNames = new ArrayList<>();

  @Override
  public List<String> getRealmNames() {
    return realmNames;
  }

  @Override
  public void setRealmNames(final List<String> realmNames) {
    this.realmNames = realmNames;
  }
}
