package com.telralix.nexus.db.migrator.property;

import com.telralix.nexus.db.migrator.condition.PostgresMigrationCondition;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Insert scripts properties used when migrating to Postgres
 */
@Component
@Conditional(value = PostgresMigrationCondition.class)
@ConfigurationProperties(prefix = "file.script.insert.postgres")
public class InsertScriptPropertiesPostgres extends AbstractScriptProperties {
}
