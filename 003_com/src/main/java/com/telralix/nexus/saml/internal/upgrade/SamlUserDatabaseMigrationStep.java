/*
 * Runs as a repeatable database migration that deletes saml_user rows whose id is the empty
 * string, logging how many were removed at debug level only when that count is above zero.
 */
package com.telralix.nexus.saml.internal.upgrade;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.sql.Connection;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Deletes users without a user id
 *
 */
@Component
@ConditionalOnEdition(pro = true)
@Scope("prototype")
public class SamlUserDatabaseMigrationStep
    extends ComponentSupport
    implements RepeatableDatabaseMigrationStep
{
  /**
   * Equality with '' does not match NULL ids, so rows with a NULL id are left in place.
   */
  private static final String SQL = "DELETE FROM saml_user WHERE id = ''";

  @Override
  public void migrate(final Connection connection) throws Exception {
    int updates = runStatement(connection, SQL);
    if (updates > 0) {
      log.debug("Deleted {} saml users with empty id.", updates);
    }
  }

  @Override
  public Integer getChecksum() {
    return 1;
  }
}
