/*
 * Supplies user token state for the UI state map. On every getState call it reads three values
 * fresh from the injected services: whether the licence covers the usertoken feature, whether the
 * token service is enabled, and whether the realm named "User-Token-Realm" is enabled. The result
 * therefore reflects current licence and realm settings rather than values cached at startup.
 */
package com.telralix.nexus.usertoken.plugin.internal.ui;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import java.util.Map;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenStateContributor
    implements StateContributor
{
  private final UserTokenService userTokens;

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  private final Feature feature;

  private final RealmManager realmManager;

  @Autowired
  public UserTokenStateContributor(
      final UserTokenService userTokens,
      final LicenseFeatureVerifier licenseFeatureVerifier,
      @Qualifier("usertoken") final Feature feature,
      final RealmManager realmManager)
  {
    this.userTokens = checkNotNull(userTokens);
    this.licenseFeatureVerifier = checkNotNull(licenseFeatureVerifier);
    // The Feature is chosen by the "usertoken" qualifier, so a bean registered under that name
    // must exist for this component to be created.
    this.feature = checkNotNull(feature);
    this.realmManager = checkNotNull(realmManager);
  }

  @Override
  public Map<String, Object> getState() {
    UserTokenStateXO userTokenStateXO = new UserTokenStateXO();
    userTokenStateXO.setLicenseValid(licenseFeatureVerifier.verify(feature));

    userTokenStateXO.setEnabled(userTokens.isEnabled());

    // Map.of returns an immutable two-entry map. Its keys, "usertoken" and
    // "userTokenRealmEnabled", are the names under which these values appear in the state.
    return Map.of(
        "usertoken", userTokenStateXO,
        "userTokenRealmEnabled", realmManager.isRealmEnabled("User-Token-Realm")
    );
  }
}
