/*
 * Schema step for version 2.1 that creates the node_heartbeat table; as a prototype bean, each
 * lookup yields a new instance.
 */
package com.telralix.nexus.pro.systemchecks.heartbeat.upgrade;

import java.sql.Connection;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Makes the table of the node heartbeats.
 */
@Component
@Scope("prototype")
public class NodeHeartbeatDatabaseMigrationStep
    implements DatabaseMigrationStep
{
  @Override
  public Optional<String> version() {
    return Optional.of("2.1");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // IF NOT EXISTS lets the step run against a database that already has the table without
    // failing.
    runStatement(connection, "CREATE TABLE IF NOT EXISTS node_heartbeat (node_id VARCHAR(200) NOT NULL,"
        + " hostname VARCHAR(200), node_info VARCHAR, heartbeat_time TIMESTAMP WITH TIME ZONE NOT NULL)");
  }
}
