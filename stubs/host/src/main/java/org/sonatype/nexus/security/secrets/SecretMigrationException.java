/*
 * Stand-in for the host's secrets migration API: a migration failed.
 */
package org.sonatype.nexus.security.secrets;

public class SecretMigrationException
    extends RuntimeException
{
  public SecretMigrationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
