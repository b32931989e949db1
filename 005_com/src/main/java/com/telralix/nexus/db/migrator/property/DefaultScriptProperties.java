package com.telralix.nexus.db.migrator.property;

import com.telralix.nexus.db.migrator.condition.InvalidMigrationTypeCondition;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Default scripts properties used when the migration type is invalid
 */
@Component
@Conditional(value = InvalidMigrationTypeCondition.class)
@ConfigurationProperties(prefix = "file.script.insert.h2")
public class DefaultScriptProperties extends AbstractScriptProperties {
}
