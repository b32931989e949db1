/*
 * Reports Crowd state to the UI as two entries, recomputed on every getState call: the Crowd
 * license feature's verification result wrapped in a CrowdStateXO, and whether the realm named
 * "Crowd" is enabled.
 */
package com.telralix.nexus.crowd.internal.ui;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Contributor that provides the crowd license and realm state to the UI.
 */
@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class CrowdStateContributor
    implements StateContributor
{
  private final LicenseFeatureVerifier licenseFeatureVerifier;

  /**
   * The Crowd licensing feature, chosen by the "crowd" qualifier, that getState verifies on each
   * call.
   */
  private final Feature feature;

  private final RealmManager realmManager;

  @Inject
  public CrowdStateContributor(final LicenseFeatureVerifier licenseFeatureVerifier,
                               @Qualifier("crowd") final Feature feature,
                               final RealmManager realmManager)
  {
    // checkNotNull makes a missing dependency fail at construction rather than at the first
    // getState call.
    this.licenseFeatureVerifier = checkNotNull(licenseFeatureVerifier);
    this.feature = checkNotNull(feature);
    this.realmManager = checkNotNull(realmManager);
  }

  @Override
  public Map<String, Object> getState() {
    // Map.of returns an unmodifiable map; the realm is looked up by the capitalised name "Crowd",
    // unlike the lowercase "crowd" key.
    return Map.of(
      "crowd", new CrowdStateXO(licenseFeatureVerifier.verify(feature)),
      "crowdRealmEnabled", realmManager.isRealmEnabled("Crowd")
    );
  }
}
