/*
 * Registers version 2.54 in the migration sequence without changing the schema, since migrate does
 * nothing; prototype scope gives each lookup its own instance, as in the other support zip
 * migration step.
 */
package com.telralix.nexus.distributed.internal.supportzip.store.upgrade;

import java.sql.Connection;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SupportZipInfoIndexesMigrationStep_2_54
    implements DatabaseMigrationStep
{
  @Override
  public Optional<String> version() {
    return Optional.of("2.54");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // no-op
  }
}
