/*
 * Re-saves each stored LDAP server configuration whose system password is still held in the legacy
 * encrypted form, writing it back from its raw value. migrate() walks the list from
 * LdapConfigurationManager and checks for task cancellation before each entry. The private
 * overload decrypts the password and resets it on the connection. update() saves the configuration
 * and wraps any failure in SecretMigrationException.
 */
package org.sonatype.nexus.ldap.internal.secrets.migration;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.ldap.persist.LdapConfigurationManager;
import org.sonatype.nexus.ldap.persist.entity.LdapConfiguration;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.security.secrets.SecretMigrationException;
import org.sonatype.nexus.security.secrets.SecretsMigrator;
import org.springframework.stereotype.Component;

@Singleton
@Component
@ConditionalOnEdition(pro = true, community = true)
public class LdapSecretsMigrator
    implements SecretsMigrator
{
  private final LdapConfigurationManager ldapConfigurationManager;

  @Inject
  public LdapSecretsMigrator(final LdapConfigurationManager ldapConfigurationManager) {
    this.ldapConfigurationManager = ldapConfigurationManager;
  }

  @Override
  public void migrate() throws SecretMigrationException {
    for (LdapConfiguration ldapConfiguration : ldapConfigurationManager.listLdapServerConfigurations()) {
      // Checked before each configuration, so a cancelled task stops between entries rather than
      // part-way through one.
      CancelableHelper.checkCancellation();
      migrate(ldapConfiguration);
    }
  }

  private void migrate(final LdapConfiguration ldapConfiguration) {
    Secret existing = ldapConfiguration.getConnection().getSystemPassword();
    // Null passwords and secrets that isLegacyEncryptedString rejects are skipped, and those
    // configurations are not saved.
    if (existing == null || !isLegacyEncryptedString(existing)) {
      return;
    }

    // The decrypted value is stored as the raw password before the whole configuration is saved.
    String rawPassword = new String(existing.decrypt());
    ldapConfiguration.getConnection().setRawSystemPassword(rawPassword);
    update(ldapConfiguration);
  }

  private void update(final LdapConfiguration ldapConfiguration) {
    try {
      ldapConfigurationManager.updateLdapServerConfiguration(ldapConfiguration);
    }
    catch (Exception e) {
      // A failure ends the loop in migrate(), so configurations after the failing one are not
      // processed.
      throw new SecretMigrationException("Failed to update LDAP configuration", e);
    }
  }
}
