package com.telralix.nexus.migration.assistant;

import java.net.URI;

import com.telralix.nexus.migration.plan.Plan;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.stateguard.StateGuard;
import org.sonatype.nexus.common.stateguard.StateGuardAware;
import org.sonatype.nexus.rest.client.RestClientConfiguration;

/**
 * Drives one migration from an older server: connect to its migration agent, configure a {@link Plan}, then run
 * the PREPARE, SYNC and FINISH phases.
 */
public interface MigrationAssistant
    extends Lifecycle, StateGuardAware
{
  void connect(URI baseUrl, String accessToken, int fetchSize, boolean useTrustStore);

  boolean isConnected();

  URI getAgentUrl();

  String getAgentAccessToken();

  int getFetchSize();

  boolean getUseTrustStore();

  String getAgentStatus();

  void configure(Plan plan);

  boolean isConfigured();

  Plan getPlan();

  void prepare();

  void sync();

  void finish();

  void cancel();

  void abort();

  void done();

  RestClientConfiguration getRestClientConfiguration();

  String getState();

  StateGuard getStateGuard();

  @Override
  default String getCurrentState() {
    return getStateGuard().getCurrent();
  }
}
