package com.telralix.nexus.migration;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Holds the server's one {@link MigrationAssistant} (made on first use) and the migration settings.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class MigrationService
    extends ComponentSupport
{
  private final ObjectProvider<MigrationAssistant> assistants;

  private final boolean enabled;

  private final boolean buildBrowse;

  private final boolean buildSearch;

  private final boolean forceContinue;

  private MigrationAssistant assistant;

  @Inject
  public MigrationService(
      final ObjectProvider<MigrationAssistant> assistants,
      @Value("${nexus.migration.enabled:true}") final boolean enabled,
      @Value("${nexus.migration.browse.buildDuringMigration:false}") final boolean buildBrowse,
      @Value("${nexus.migration.search.buildDuringMigration:false}") final boolean buildSearch,
      @Value("${nexus.migration.forceContinue:false}") final boolean forceContinue)
  {
    this.assistants = checkNotNull(assistants);
    this.enabled = enabled;
    this.buildBrowse = buildBrowse;
    this.buildSearch = buildSearch;
    this.forceContinue = forceContinue;
  }

  public synchronized MigrationAssistant getAssistant() {
    if (assistant == null) {
      MigrationAssistant created = assistants.getObject();
      try {
        created.start();
      }
      catch (Exception e) {
        throw new IllegalStateException("Migration assistant failed to start", e);
      }
      assistant = created;
    }
    return assistant;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isBuildBrowseEnabled() {
    return buildBrowse;
  }

  public boolean isBuildSearchEnabled() {
    return buildSearch;
  }

  /**
   * Whether a running repository scan may be stopped early so the migration carries on.
   */
  public boolean isForceContinueEnabled() {
    return forceContinue;
  }

  @PreDestroy
  public synchronized void stop() throws Exception {
    if (assistant != null) {
      assistant.stop();
      assistant = null;
    }
  }
}
