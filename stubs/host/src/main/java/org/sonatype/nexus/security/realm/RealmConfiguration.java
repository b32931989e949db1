/*
 * Stand-in for the host's security API: the names of the active realms, in order.
 */
package org.sonatype.nexus.security.realm;

import java.util.List;

public interface RealmConfiguration
{
  List<String> getRealmNames();

  void setRealmNames(List<String> realmNames);
}
