// Stand-in for the policy server client's data model: the migration state of one repository.
package com.telralix.clm.dto.model.repository.migration;

public class RepositoryMigrationState
{
  private MigrationState state;

  public MigrationState getState() {
    return state;
  }

  public void setState(final MigrationState state) {
    this.state = state;
  }
}
