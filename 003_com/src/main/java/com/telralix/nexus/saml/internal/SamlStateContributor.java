/*
 * Publishes SAML flags into the UI state map. samlEnabled reflects whether the realm named
 * "SamlRealm" is currently enabled, and samlAvailable is always true.
 */
package com.telralix.nexus.saml.internal;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.stereotype.Component;

/**
 * Rapture state contributor for SAML.
 */
@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class SamlStateContributor
    implements StateContributor
{
  private final RealmManager realmManager;

  @Inject
  public SamlStateContributor(final RealmManager realmManager) {
    this.realmManager = realmManager;
  }

  @Nullable
  @Override
  public Map<String, Object> getState() {
    // The name checked here must match the one SamlRealm sets on itself, or samlEnabled would stay
    // false. The map is rebuilt on each call, so it follows realm changes.
    return ImmutableMap.of(
        "samlEnabled", realmManager.isRealmEnabled("SamlRealm"),
        "samlAvailable", true);
  }
}
