package com.telralix.nexus.db.migrator.property;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Insert scripts properties used when migrating to H2
 */
@Component
@ConfigurationProperties(prefix = "file.script.insert.h2")
@ConditionalOnProperty(
    name = "migration_type",
    havingValue = "h2"
)
public class InsertScriptPropertiesH2 extends AbstractScriptProperties {
}
