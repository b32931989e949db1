/*
 * Keeps the single SAML configuration in SamlConfigurationStore and keeps SamlDeploymentManager in
 * step with what is stored. create and update validate the identity provider metadata and write to
 * the store. They then reload from the store and push the result to the deployment manager,
 * clearing the deployment when nothing is stored; remote change events trigger the same reload.
 * loadConfiguration decrypts the key store password Secret and passes it, with the stored key
 * store bytes, to SamlSecurityHelper on every load. Password Secrets are removed from
 * SecretsService on delete and when create fails.
 */
package com.telralix.nexus.saml.persist.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.events.SamlConfigurationChangedEvent;
import com.telralix.nexus.saml.internal.SamlDeploymentManager;
import com.telralix.nexus.saml.internal.metadata.SamlMetadataTool;
import com.telralix.nexus.saml.persist.SamlConfigurationException;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Default {@link SamlConfigurationManager} implementation.
 */
@Primary
@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class DefaultSamlConfigurationManager
    extends ComponentSupport
    implements SamlConfigurationManager, EventAware, EventAware.Asynchronous
{
  private final SamlConfigurationStore configurationStore;

  private final SamlDeploymentManager samlDeploymentManager;

  private final RealmManager realmManager;

  private final SamlMetadataTool samlMetadataTool;

  private final SamlSecurityHelper samlSecurityHelper;

  private final SecretsService secretsService;

  @Inject
  public DefaultSamlConfigurationManager(final SamlConfigurationStore configurationStore,
                                         final SamlDeploymentManager samlDeploymentManager,
                                         @Lazy final RealmManager realmManager,
                                         final SecretsService secretsService,
                                         final SamlMetadataTool samlMetadataTool,
                                         final SamlSecurityHelper samlSecurityHelper)
  {
    this.configurationStore = Preconditions.checkNotNull(configurationStore);
    this.samlDeploymentManager = Preconditions.checkNotNull(samlDeploymentManager);
    this.realmManager = Preconditions.checkNotNull(realmManager);
    this.secretsService = Preconditions.checkNotNull(secretsService);
    this.samlMetadataTool = Preconditions.checkNotNull(samlMetadataTool);
    this.samlSecurityHelper = Preconditions.checkNotNull(samlSecurityHelper);
  }

  @Override
  public SamlConfiguration newConfiguration() {
    SamlConfiguration configuration = configurationStore.newEntity();
    // Only the entity id and mapping are filled in; the entity is not written to the store until
    // create is called.
    setDefaults(configuration);
    return configuration;
  }

  @Override
  public SamlConfiguration loadConfiguration() {
    SamlConfiguration configuration = configurationStore.load();
    // A configuration without a password Secret is returned as stored, with no key store opened.
    if (configuration != null && configuration.getKeyStorePassword() != null) {
      samlSecurityHelper.setKeyStore(configuration,
          configuration.getKeyStorePassword().decrypt(),
          configuration.getKeyStoreBytes());
    }
    return configuration;
  }

  @Override
  public SamlConfiguration create(final SamlConfiguration configuration) {
    try {
      Preconditions.checkNotNull(configuration);

      samlMetadataTool.validateAndParse(configuration);

      // A key store is generated only when neither a password nor bytes are supplied; a
      // configuration with just one of them goes to the store as given.
      if (configuration.getKeyStorePassword() == null && configuration.getKeyStoreBytes() == null) {
        samlSecurityHelper.newKeyStore(configuration);
      }

      configurationStore.create(configuration);

      // Returns the configuration as re-read from the store, not the argument.
      return updateDeploymentManager();
    } catch (Exception e) {
      // Any failure, including invalid metadata or a store error, removes whatever password Secret
      // the configuration holds at this point, including one just generated, before rethrowing.
      if (configuration.getKeyStorePassword() != null) {
        log.debug("Deleting key store password secret after failed configuration creation", e);
        secretsService.remove(configuration.getKeyStorePassword());
      }

      throw e;
    }
  }

  @Override
  public SamlConfiguration update(final SamlConfiguration configuration) {
    Preconditions.checkNotNull(configuration);

    samlMetadataTool.validateAndParse(configuration);

    // Runs after metadata validation, so invalid metadata fails before the stored configuration is
    // read.
    checkExistenceForUpdate(configuration);

    configurationStore.update(configuration);

    return updateDeploymentManager();
  }

  @Nullable
  private synchronized SamlConfiguration updateDeploymentManager() {
    SamlConfiguration samlConfiguration = loadConfiguration();
    if (samlConfiguration == null) {
      log.debug("No persisted SAML Configuration found, clearing deployment.");
      samlDeploymentManager.clearSamlDeployment();
    }
    else {
      log.debug("Updating SamlDeploymentManager with persisted configuration", samlConfiguration);
      samlDeploymentManager.updateFromConfiguration(samlConfiguration);
    }
    return samlConfiguration;
  }

  @Override
  public void delete() {
    // Reads the store directly instead of calling loadConfiguration, so deleting never decrypts
    // the password or opens the key store.
    SamlConfiguration configuration = configurationStore.load();

    if (configuration != null) {
      configurationStore.delete(configuration.getId());
      samlDeploymentManager.clearSamlDeployment();

      if (configuration.getKeyStorePassword() != null) {
        secretsService.remove(configuration.getKeyStorePassword());
      }
    }
  }

  @Override
  public boolean isConfigured() {
    // Needs both the realm named SamlRealm enabled and a stored configuration; the store is not
    // read at all when the realm is disabled.
    if (realmManager.isRealmEnabled("SamlRealm") &&
        loadConfiguration() != null)
    {
      return true;
    }
    return false;
  }

  @Subscribe
  public void on(final SamlConfigurationChangedEvent event) {
    // Local events are skipped, since create and update in this class already reload the
    // deployment themselves.
    if (event.isLocal()) {
      return;
    }

    log.info("Processing remote change to SAML configuration.");
    updateDeploymentManager();
  }

  private void checkExistenceForUpdate(final SamlConfiguration configuration) {
    SamlConfiguration existingConfiguration = loadConfiguration();
    if (Objects.isNull(existingConfiguration)) {
      throw new SamlConfigurationException("No SAML configuration existed to update.");
    }

    // Objects.equals lets two null ids match; otherwise the ids must be equal, so a stored id a
    // with an incoming id b throws.
    if (!Objects.equals(existingConfiguration.getId(), configuration.getId())) {
      throw new SamlConfigurationException(
          "The SAML configuration to update does not match the existing SAML configuration");
    }
  }

  private void setDefaults(final SamlConfiguration configuration) {
    // The entity id is the current base URL followed by the fixed metadata path.
    configuration.setEntityId(BaseUrlHolder.get() + "/service/rest/v1/security/saml/metadata");
    configuration.setMapping(new Mapping());
  }
}
