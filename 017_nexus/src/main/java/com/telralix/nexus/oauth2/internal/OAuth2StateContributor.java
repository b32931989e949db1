/*
 * Publishes OAuth2 login flags to the browser UI state: whether the OAuth2 realm is active,
 * whether sign-in must go through OAuth2, and whether the local authenticating realm is also
 * enabled.
 */
package com.telralix.nexus.oauth2.internal;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class OAuth2StateContributor
    implements StateContributor
{
  private final RealmManager realmManager;
  private final boolean forceAuthentication;

  @Inject
  public OAuth2StateContributor(
      final RealmManager realmManager,
      @Value("${nexus.security.oauth2.force-authentication:false}") final boolean forceAuthentication)
  {
    this.realmManager = realmManager;
    // Read from nexus.security.oauth2.force-authentication, defaulting to false when the property
    // is unset.
    this.forceAuthentication = forceAuthentication;
  }

  @Nullable
  @Override
  public Map<String, Object> getState() {
    // Realm flags are re-read on each call, so enabling or disabling a realm shows up without a
    // restart. oauth2Available is always true because this bean exists only while the OAuth2
    // property is enabled.
    return ImmutableMap.of(
        "oauth2Enabled", realmManager.isRealmEnabled("OAuth2Realm"),
        "oauth2ForceAuthentication", forceAuthentication,
        "oauth2ShowLoginOptionsDialog", realmManager.isRealmEnabled("NexusAuthenticatingRealm"),
        "oauth2Available", true);
  }
}
