/*
 * Moves Crowd connection settings from the migration source into the Crowd component. A missing
 * response or an empty server URL disables Crowd and stops. Otherwise the fields go into a string
 * property map keyed by field name, with the application password passed through
 * PasswordHelper.tryDecrypt, and Crowd is configured and then enabled.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.Crowd;
import com.telralix.nexus.crowd.CrowdConfiguration;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.security.PasswordHelper;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Lazy
@Component
@Qualifier(SecurityCrowdIngester.NAME)
@Singleton
public class SecurityCrowdIngester
    extends ConfigurationIngesterSupport
{
  public final static String NAME = "security.crowd";

  /**
   * httpTimeout and useTrustStore arrive as strings and are copied into the property map without
   * parsing.
   */
  @VisibleForTesting
  public record CrowdConfigXO(
      String applicationName,
      String applicationPassword,
      String crowdServerUrl,
      String httpTimeout,
      String useTrustStore)
  {}

  @VisibleForTesting
  public interface CrowdConfigEndpoint
      extends Endpoint<CrowdConfigXO>
  {}

  private final Crowd crowd;

  private final PasswordHelper passwordHelper;

  @Inject
  public SecurityCrowdIngester(Crowd crowd, PasswordHelper passwordHelper) {
    this.crowd = Preconditions.checkNotNull(crowd);
    this.passwordHelper = Preconditions.checkNotNull(passwordHelper);
  }

  @Override
  public void ingest() {
    CrowdConfigXO configXO = get(CrowdConfigEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    // An empty URL is treated the same as a missing one, and Crowd is explicitly switched off
    // rather than left in its previous state.
    if (configXO == null || configXO.crowdServerUrl() == null || configXO.crowdServerUrl().isEmpty()) {
      // no crowd server configured, so crowd stays disabled
      crowd.setEnabled(false);
      return;
    }

    // A HashMap is used because any of these values may be null, and HashMap accepts null values.
    Map<String, String> configProps = new HashMap<>();
    configProps.put("applicationName", configXO.applicationName());
    configProps.put("applicationPassword", this.passwordHelper.tryDecrypt(configXO.applicationPassword()));
    configProps.put("crowdServerUrl", configXO.crowdServerUrl());
    configProps.put("useTrustStore", configXO.useTrustStore());
    configProps.put("httpTimeout", configXO.httpTimeout());

    CrowdConfiguration config = new CrowdConfiguration(configProps);
    // configure runs before setEnabled(true), so if it throws, this method never switches Crowd
    // on.
    this.crowd.configure(config);

    this.crowd.setEnabled(true);
  }
}
