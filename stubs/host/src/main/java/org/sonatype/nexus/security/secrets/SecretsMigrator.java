/*
 * Stand-in for the host's secrets migration API: moves secrets a plugin holds in a legacy encrypted form to the
 * current secrets store. A legacy value is the encrypted text itself in braces ("{...}"), where a current secret
 * is known by a store id.
 */
package org.sonatype.nexus.security.secrets;

import org.sonatype.nexus.crypto.secrets.Secret;

public interface SecretsMigrator
{
  void migrate() throws SecretMigrationException;

  default boolean isLegacyEncryptedString(final Secret secret) {
    String id = secret.getId();
    return id != null && id.length() > 2 && id.startsWith("{") && id.endsWith("}");
  }
}
