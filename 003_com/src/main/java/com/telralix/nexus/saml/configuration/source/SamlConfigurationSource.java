/*
 * Imports and exports the instance's single SAML identity provider configuration under the type id
 * saml_list. On import, doApplyToInstance picks one SamlConfigurationXO and refuses to go on if
 * SamlConfigurationManager already holds a configuration. Otherwise it converts and stores the
 * configuration and then turns on SamlRealm. On export, applyToExport loads the stored
 * configuration and adds it through SamlConfigurationXO.from with the SecretsService. The same
 * manager serves the existence check, the conversion and the create call.
 */
package com.telralix.nexus.saml.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.ConfigurationEncryption;
import com.telralix.nexus.saml.configuration.model.SamlConfigurationXO;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
public class SamlConfigurationSource
  extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(SamlConfigurationSource.class);

  private final SamlConfigurationManager samlConfigurationManager;

  private final ConfigurationEncryption configurationEncryption;

  private final SecretsService secretsService;

  private final RealmManager realmManager;

  @Autowired
  public SamlConfigurationSource(final SamlConfigurationManager samlConfigurationManager,
                                   final ConfigurationEncryption configurationEncryption,
                                   final SecretsService secretsService,
                                   final RealmManager realmManager) {
    this.samlConfigurationManager = samlConfigurationManager;
    this.configurationEncryption = configurationEncryption;
    this.secretsService = secretsService;
    this.realmManager = realmManager;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The key must match getConfigurationTypeId, and a missing entry means there is nothing to
    // import, so no status is reported.
    final ConfigurationXO configXO = instanceConfigurationXO.getConfigurationXO("saml_list");
    if (configXO == null) {
      return Collections.emptyList();
    }
    
    // A value of another type is logged and skipped instead of failing the whole import.
    if (!(configXO instanceof SamlConfigurationXO wrapperXO)) {
      LOG.warn("Received unexpected configuration type for SAML: {}", configXO.getClass().getName());
      return Collections.emptyList();
    }
    
    // Extract the single SAML configuration from the wrapper list
    final SamlConfigurationXO samlConfigXO;
    // When the wrapper holds a non-empty list, only its first element is imported and further
    // entries are ignored. With a null or empty list, the wrapper's own fields are used.
    if (wrapperXO.getSamlConfigurationXOs() != null && !wrapperXO.getSamlConfigurationXOs().isEmpty()) {
      samlConfigXO = wrapperXO.getSamlConfigurationXOs().get(0);
    } else {
      // Otherwise the wrapper itself holds the configuration
      samlConfigXO = wrapperXO;
    }
    
    // Fail if a SAML configuration already exists on this instance
    final com.telralix.nexus.saml.persist.entity.SamlConfiguration existingConfig = 
        samlConfigurationManager.loadConfiguration();
    // This check runs before any conversion, so an existing configuration yields a single failed
    // status and stays untouched. A null entity ID shows as unknown in the message.
    if (existingConfig != null) {
      final String entityId = existingConfig.getEntityId();
      final String errorMessage = String.format(
          "SAML configuration already exists on target instance. " +
          "Existing configuration: IdP entity ID '%s'. " +
          "To proceed with migration, remove existing SAML configuration from target first.",
          entityId != null ? entityId : "unknown");
      return List.of(getFailedStatus(": " + errorMessage));
    }
    
    // Convert and create the SAML configuration
    try {
      // Conversion needs the manager and ConfigurationEncryption. Any exception from it, from
      // create or from enabling the realm is caught below and reported as one failed status
      // carrying the exception message.
      final com.telralix.nexus.saml.persist.entity.SamlConfiguration configuration = 
          samlConfigXO.toConfiguration(samlConfigurationManager, configurationEncryption);
      samlConfigurationManager.create(configuration);
      
      LOG.debug("Imported SAML configuration with entity ID: {}", configuration.getEntityId());
      // The realm is turned on only after create succeeds. If this step throws, the configuration
      // is already stored but the result is still a failed status.
      enableSamlRealm();
      return List.of(getAppliedStatus(": " + configuration.getEntityId()));
    } catch (Exception e) {
      LOG.error("Failed to import SAML configuration", e);
      return List.of(getFailedStatus(": " + e.getMessage()));
    }
  }

  private void enableSamlRealm() {
    // Because the check comes first, a realm that is already enabled is left alone and no debug
    // line is logged.
    if (!realmManager.isRealmEnabled("SamlRealm")) {
      realmManager.enableRealm("SamlRealm");
      LOG.debug("Enabled SAML realm '{}' after configuration import", "SamlRealm");
    }
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Export the single SAML configuration
    instanceConfigurationXO.addConfigurationXO(
        SamlConfigurationXO.from(samlConfigurationManager.loadConfiguration(), secretsService));
  }

  @Override
  public String getConfigurationTypeId() {
    return "saml_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return SamlConfigurationXO.class;
  }
}
