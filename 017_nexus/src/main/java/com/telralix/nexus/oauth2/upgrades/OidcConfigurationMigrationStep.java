/*
 * Adds the idp_logout_url column to oidc_configuration when it is missing. On PostgreSQL, it also
 * moves any logoutUrl entry from the authorization_custom_params JSON into that column. The bean
 * exists only for the pro or cloud editions with nexus.security.oauth2.enabled set to "true".
 */
package com.telralix.nexus.oauth2.upgrades;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A {@link RepeatableDatabaseMigrationStep} which migrates the oidc_configuration table to add the idp_logout_url column.
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
@Scope("singleton")
public class OidcConfigurationMigrationStep implements RepeatableDatabaseMigrationStep {
  private static final Logger LOG = LoggerFactory.getLogger(OidcConfigurationMigrationStep.class);

  @Override
  public Integer getChecksum() {
    return 1;
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // Add idp_logout_url column if it doesn't exist
    if (!columnExists(connection, "oidc_configuration", "idp_logout_url")) {
      LOG.info("Adding idp_logout_url column to oidc_configuration table");
      // NOT NULL DEFAULT '' gives every existing row an empty logout URL, so the rows satisfy the
      // constraint before any value is copied.
      runStatement(connection,
          "ALTER TABLE oidc_configuration ADD COLUMN idp_logout_url TEXT NOT NULL DEFAULT ''");

      // Migrate data from authorization_custom_params if it exists (PostgreSQL only)
      if (isPostgresql(connection)) {
        LOG.info("Migrating logoutUrl from authorization_custom_params to idp_logout_url column (PostgreSQL)");
        // In JDBC SQL, a bare ? marks a parameter, so ?? is the escaped form of PostgreSQL's JSON
        // key-exists operator. ->> reads the key's value as text. The copy must run before the
        // removal below, or the value would be lost.
        runStatement(connection,
            "UPDATE oidc_configuration SET idp_logout_url = authorization_custom_params->>'logoutUrl' WHERE authorization_custom_params ?? 'logoutUrl'");

        runStatement(connection,
            "UPDATE oidc_configuration SET authorization_custom_params = authorization_custom_params - 'logoutUrl' WHERE " +
            "authorization_custom_params ?? 'logoutUrl'");
      }

      LOG.info("Migration completed: logoutUrl moved from authorization_custom_params to logout_url column");
    }
  }
}
