package com.telralix.nexus.saml.internal.secrets.migration;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;

import java.util.Collections;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.security.secrets.SecretsMigratorSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Secrets migrator for the SAML configuration key store password. The goal of this class is to check the current
 * persisted {@link SamlConfiguration}'s key store password, and if it is legacy-encrypted, save a new
 * secret. If it is not legacy-encrypted (meaning a secret has previously been migrated) then nothing is done.
 */
@Component
@ConditionalOnEdition(pro = true)
@Scope("prototype")
public class SamlSecretsMigrator
    extends SecretsMigratorSupport
{
  /**
   * Only ever used to reload and update the single persisted configuration; the migrator keeps no
   * state of its own.
   */
  private final SamlConfigurationManager samlConfigurationManager;

  @Inject
  public SamlSecretsMigrator(final SamlConfigurationManager samlConfigurationManager, final SecretsService secretsService) {
    super(secretsService);
    this.samlConfigurationManager = Preconditions.checkNotNull(samlConfigurationManager);
  }

  /**
   * Checks for cancellation once, before any work. A configuration that is missing, has no key
   * store password, or whose password is already a migrated secret is left untouched, so running
   * again after success changes nothing.
   */
  @Override
  public void migrate() {
    CancelableHelper.checkCancellation();

    SamlConfiguration currentConfig = samlConfigurationManager.loadConfiguration();
    if (currentConfig != null && currentConfig.getKeyStorePassword() != null &&
        isLegacyEncryptedString(currentConfig.getKeyStorePassword())) {
      saveSecretKeyStorePassword(currentConfig);
    }
  }

  /**
   * Convenience method that creates a new secret and then saves it to the given SamlConfiguration
   */
  private void saveSecretKeyStorePassword(final SamlConfiguration currentConfig) {
    // The new secret is built from the current legacy value. The old value is overwritten on the
    // entity only once update succeeds.
    Secret migratedKeyStorePassword = createSecret("saml-configuration", currentConfig.getKeyStorePassword(), null);
    try {
      // If the update fails, the freshly created secret is removed so it does not outlive the
      // configuration that should reference it.
      currentConfig.setKeyStorePassword(migratedKeyStorePassword);
      samlConfigurationManager.update(currentConfig);
    } catch (Exception e) {
      quietlyRemove(Collections.singletonList(migratedKeyStorePassword));
      // Only unchecked exceptions can reach here, so rethrowing needs no throws clause.
      throw e;
    }
  }
}
