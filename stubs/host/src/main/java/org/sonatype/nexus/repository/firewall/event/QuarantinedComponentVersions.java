/*
 * Stand-in for the host's firewall events: the quarantined versions (paths) found for each component asked about.
 */
package org.sonatype.nexus.repository.firewall.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.repository.vulnerability.AuditRepositoryComponent;

public class QuarantinedComponentVersions
{
  private final Map<AuditRepositoryComponent, List<String>> versions = new LinkedHashMap<>();

  public void addRepositoryVersion(final AuditRepositoryComponent component, final String pathname) {
    versions.computeIfAbsent(component, c -> new ArrayList<>()).add(pathname);
  }

  public Map<AuditRepositoryComponent, List<String>> getVersions() {
    return versions;
  }
}
