/*
 * Binds three component schema script settings from properties under file.script.schema.component:
 * an init script, an H2 drop script and a Postgres drop script.
 */
package com.telralix.nexus.db.migrator.property;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Component schema scripts properties
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "file.script.schema.component")
public class ComponentScriptProperties {

  private String initScript;

  private String dropH2Script;

  private String dropPostgresScript;
}
