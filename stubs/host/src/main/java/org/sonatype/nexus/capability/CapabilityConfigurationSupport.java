/*
 * Stand-in for the host's capability configuration base: parses the string properties of a capability and
 * resolves the secret ids it holds for passwords.
 */
package org.sonatype.nexus.capability;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.crypto.secrets.SecretsStore;

public abstract class CapabilityConfigurationSupport
{
  protected static boolean isEmpty(@Nullable final String value) {
    return value == null || value.isBlank();
  }

  protected static boolean parseBoolean(@Nullable final String value, final boolean defaultValue) {
    return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  @Nullable
  protected static Boolean parseBoolean(@Nullable final String value, @Nullable final Boolean defaultValue) {
    return isEmpty(value) ? defaultValue : Boolean.valueOf(value.trim());
  }

  @Nullable
  protected static Integer parseInteger(@Nullable final String value, @Nullable final Integer defaultValue) {
    return isEmpty(value) ? defaultValue : Integer.valueOf(value.trim());
  }

  /**
   * The clear value of a secret id; a value that is no stored secret (or without the secrets services) as it is.
   */
  @Nullable
  protected static String decryptSecret(
      @Nullable final String secretId,
      @Nullable final SecretsStore secretsStore,
      @Nullable final SecretsService secretsService)
  {
    if (secretId == null || secretsStore == null || secretsService == null || !secretsStore.exists(secretId)) {
      return secretId;
    }
    Secret secret = secretsService.from(secretId);
    return new String(secret.decrypt());
  }
}
