/*
 * Stand-in for the host's secrets migration base: moves a legacy secret into the secrets store as a new secret,
 * and removes secrets again when a migration fails.
 */
package org.sonatype.nexus.security.secrets;

import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;

public abstract class SecretsMigratorSupport
    extends ComponentSupport
    implements SecretsMigrator
{
  protected final SecretsService secretsService;

  protected SecretsMigratorSupport(final SecretsService secretsService) {
    this.secretsService = secretsService;
  }

  /**
   * Stores the legacy secret's value as a new secret of the purpose.
   */
  protected Secret createSecret(final String purpose, final Secret legacySecret, @Nullable final String userId) {
    return secretsService.encrypt(purpose, legacySecret.decrypt(), userId);
  }

  /**
   * Removes the secrets, logging any that cannot be removed.
   */
  protected void quietlyRemove(final List<Secret> secrets) {
    for (Secret secret : secrets) {
      try {
        secretsService.remove(secret);
      }
      catch (RuntimeException e) {
        log.warn("Secret {} not removed", secret.getId(), e);
      }
    }
  }
}
