/*
 * Declares a prototype-scoped database migration step for version 2.52 whose migrate method makes
 * no change through the connection it is given.
 */
package com.telralix.nexus.distributed.internal.sqlcache.store.upgrade;

import java.sql.Connection;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CacheIndexesMigrationStep_2_52
    implements DatabaseMigrationStep
{
  @Override
  public Optional<String> version() {
    return Optional.of("2.52");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // not necessary
  }
}
