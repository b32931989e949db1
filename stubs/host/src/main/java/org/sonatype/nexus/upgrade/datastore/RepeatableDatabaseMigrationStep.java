/*
 * Stand-in for the host's database migration steps: a step run again whenever its checksum differs from the one
 * recorded at its last run (and at the first start).
 */
package org.sonatype.nexus.upgrade.datastore;

import java.util.Optional;

public interface RepeatableDatabaseMigrationStep
    extends DatabaseMigrationStep
{
  Integer getChecksum();

  @Override
  default Optional<String> version() {
    return Optional.empty();
  }
}
