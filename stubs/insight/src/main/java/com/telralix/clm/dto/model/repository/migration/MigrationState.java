// Stand-in for the policy server client's data model: the state of a repository history migration.
package com.telralix.clm.dto.model.repository.migration;

public enum MigrationState
{
  RUNNING,
  COMPLETED,
  FAILED
}
