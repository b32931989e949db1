/*
 * Copies the anonymous-access setting (enabled flag, user id and realm) from the migration source.
 * The source realm symbol is translated by RealmSymbolTranslator; when there is no symbol or the
 * translation yields null, the realm falls back to NexusAuthorizingRealm. A new
 * AnonymousConfiguration from AnonymousManager is filled in and applied with a single
 * setConfiguration call.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.migration.config.RealmSymbolTranslator;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.security.anonymous.AnonymousConfiguration;
import org.sonatype.nexus.security.anonymous.AnonymousManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
@Qualifier(SecurityAnonymousIngester.NAME)
public class SecurityAnonymousIngester
    extends ConfigurationIngesterSupport
{
  public final static String NAME = "security.anonymous";

  @VisibleForTesting
  public interface AnonymousUserXOEndpoint
      extends Endpoint<AnonymousUserXO>
  {
  }

  // white-set only the ingested fields
  @VisibleForTesting
  public record AnonymousUserXO(boolean enabled, String user, String realmSymbol) {}

  private final AnonymousManager anonymousManager;

  private final RealmSymbolTranslator realmSymbolTranslator;

  @Inject
  public SecurityAnonymousIngester(final AnonymousManager anonymousManager, final RealmSymbolTranslator realmSymbolTranslator) {
    this.anonymousManager = Preconditions.checkNotNull(anonymousManager);
    this.realmSymbolTranslator = Preconditions.checkNotNull(realmSymbolTranslator);
  }

  @Override
  public void ingest() {
    StepContext context = StepContext.getCurrent();
    AnonymousUserXO config = get(AnonymousUserXOEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    // A null symbol skips the translator entirely and goes straight to the default realm below.
    String realmName = config.realmSymbol() != null ? realmSymbolTranslator.translate(config.realmSymbol()) : null;

    // if the source realm id is unknown then recover as best as possible
    if (realmName == null) {
      // The warning is emitted only when anonymous access is enabled; a disabled configuration
      // gets the default realm without any message.
      if (config.enabled()) {
        log.warn("Unknown realm symbol {}; using default realm", config.realmSymbol());
        context.log("Unknown realm symbol %s; using default realm", config.realmSymbol());
      }
      realmName = "NexusAuthorizingRealm";
    }

    AnonymousConfiguration configuration = anonymousManager.newConfiguration();
    configuration.setUserId(config.user());
    configuration.setEnabled(config.enabled());
    configuration.setRealmName(realmName);
    // Applied once, after all three values are set, so user, enabled flag and realm are replaced
    // together.
    anonymousManager.setConfiguration(configuration);
  }
}
