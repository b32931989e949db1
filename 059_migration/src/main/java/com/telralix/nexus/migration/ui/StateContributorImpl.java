/*
 * Adds a "migration" entry to the shared state map, holding the service's enabled, buildBrowse and
 * buildSearch flags as a nested map.
 */
package com.telralix.nexus.migration.ui;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.rapture.StateContributor;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class StateContributorImpl
    implements StateContributor
{
  private final MigrationService migration;

  @Inject
  public StateContributorImpl(final MigrationService migration) {
    this.migration = checkNotNull(migration);
  }

  @Override
  public Map<String, Object> getState() {
    // The flags are read again on every getState call, and Map.of throws on any null value, so
    // each getter must return a non-null result.
    return Map.of("migration", Map.of("enabled", migration.isEnabled(),
        "buildBrowse", migration.isBuildBrowseEnabled(),
        "buildSearch", migration.isBuildSearchEnabled()
    ));
  }
}
