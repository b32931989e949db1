package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import java.util.HashMap;
import java.util.function.Consumer;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The repository health check configuration, kept as one record in the data store. Unset values have their
 * defaults; the health data service's address defaults to the setting nexus.healthcheck.insightUrl.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RepositoryHealthCheckConfigurationServiceImpl
    extends ConfigStoreSupport<RepositoryHealthCheckConfigurationDAO>
    implements RepositoryHealthCheckConfigurationService
{
  private final String defaultInsightUrl;

  @Autowired
  public RepositoryHealthCheckConfigurationServiceImpl(
      final DataSessionSupplier sessionSupplier,
      @Value("${nexus.healthcheck.insightUrl:http://127.0.0.1:8071}") final String defaultInsightUrl)
  {
    super(sessionSupplier);
    this.defaultInsightUrl = defaultInsightUrl;
  }

  @Override
  public synchronized RepositoryHealthCheckConfiguration load() {
    return dao().get().orElse(null);
  }

  @Override
  public synchronized void save(final RepositoryHealthCheckConfiguration config) {
    RepositoryHealthCheckConfigurationData data = new RepositoryHealthCheckConfigurationData();
    data.setInsightUrl(config.insightUrl().orElse(null));
    data.setUseTrustStore(config.useTrustStore().orElse(null));
    data.setScanRate(config.scanRate().orElse(null));
    data.setHttpTimeout(config.httpTimeout().orElse(null));
    data.setRepositoryEnabled(new HashMap<>(config.getRepositoryEnabled()));
    dao().set(data);
  }

  @Override
  public boolean isEnabled(final String repositoryName) {
    return stored().repositoryEnabled(repositoryName).orElse(false);
  }

  @Override
  public boolean isConfigured(final String repositoryName) {
    return stored().repositoryEnabled(repositoryName).isPresent();
  }

  @Override
  public void setEnabled(final String repositoryName, final boolean enabled) {
    change(data -> data.enableRepository(repositoryName, enabled));
  }

  @Override
  public synchronized void resetDefaults() {
    dao().clear();
  }

  @Override
  public String getInsightUrl() {
    return stored().insightUrl().orElse(defaultInsightUrl);
  }

  @Override
  public void setInsightUrl(final String url) {
    change(data -> data.setInsightUrl(url));
  }

  @Override
  public boolean getUseTrustStore() {
    return stored().useTrustStore().orElse(false);
  }

  @Override
  public void setUseTrustStore(final Boolean useTrustStore) {
    change(data -> data.setUseTrustStore(useTrustStore));
  }

  @Override
  public int getScanRate() {
    return stored().scanRate().orElse(DEFAULT_SCAN_RATE);
  }

  @Override
  public void setScanRate(final int scanRate) {
    change(data -> data.setScanRate(scanRate));
  }

  @Override
  public int getHttpTimeout() {
    return stored().httpTimeout().orElse(DEFAULT_HTTP_TIMEOUT);
  }

  @Override
  public void setHttpTimeout(final int httpTimeout) {
    change(data -> data.setHttpTimeout(httpTimeout));
  }

  private synchronized RepositoryHealthCheckConfigurationData stored() {
    return dao().get().orElseGet(RepositoryHealthCheckConfigurationData::new);
  }

  private synchronized void change(final Consumer<RepositoryHealthCheckConfigurationData> change) {
    RepositoryHealthCheckConfigurationData data = stored();
    change.accept(data);
    dao().set(data);
  }
}
