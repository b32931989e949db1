/*
 * Carries the outbound HTTP client configuration between instances. Export converts the manager's
 * current configuration using the secrets service. Import decodes the entry with configuration
 * encryption and passes the result to the manager's setConfiguration. It does not look at what the
 * target already has. Import gives one applied status when the entry is present, and an empty list
 * when it is absent.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.ConfigurationEncryption;
import com.telralix.nexus.common.configuration.model.HttpClientConfigurationXO;

import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class HttpClientConfigurationSource extends AbstractConfigurationSource {

  private final HttpClientManager httpClientManager;
  private final ConfigurationEncryption configurationEncryption;
  private final SecretsService secretsService;

  @Autowired
  public HttpClientConfigurationSource(
      final HttpClientManager httpClientManager,
      final ConfigurationEncryption configurationEncryption,
      final SecretsService secretsService) {
    this.httpClientManager = httpClientManager;
    this.configurationEncryption = configurationEncryption;
    this.secretsService = secretsService;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The cast assumes the entry under "httpclient" is an HttpClientConfigurationXO. Null means
    // the import has no such entry.
    HttpClientConfigurationXO httpClientConfigurationXO = (HttpClientConfigurationXO)instanceConfigurationXO.getConfigurationXO(
        getConfigurationTypeId());

    if (httpClientConfigurationXO != null) {
      // Nothing is caught here. An exception from conversion or setConfiguration reaches the
      // caller instead of becoming a failed status.
      httpClientManager.setConfiguration(httpClientConfigurationXO.toConfiguration(configurationEncryption));

      // A null detail gives a plain applied status with no per-item text.
      return List.of(getAppliedStatus(null));
    }

    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Export always adds one entry, built from whatever the manager currently returns.
    instanceConfigurationXO.addConfigurationXO(
        HttpClientConfigurationXO.from(httpClientManager.getConfiguration(), secretsService));
  }

  @Override
  public String getConfigurationTypeId() {
    return "httpclient";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return HttpClientConfigurationXO.class;
  }
}
