/*
 * Binds select script settings under file.script.select for a subset of tables. The bean is
 * registered only when migration_type equals h2_to_postgres, and its field names match the
 * corresponding insert script settings.
 */
package com.telralix.nexus.db.migrator.property;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Select scripts properties
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "file.script.select")
@ConditionalOnProperty(
    name = "migration_type",
    havingValue = "h2_to_postgres"
)
public class SelectScriptProperties {
  private String quartzTrigger;
  private String contentRepository;
  private String component;
  private String asset;
  private String dockerForeignLayers;
  private String azureDeletedBlobs;
  private String tag;
  private String componentTag;
}
