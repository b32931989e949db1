/*
 * Registers a guarded bean only when both nested property checks pass, meaning migration_type
 * equals "h2" and content_migration is present.
 */
package com.telralix.nexus.db.migrator.condition;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ConfigurationCondition;

/**
 * Conditions to define when component migration is needed
 */
public class H2ComponentCondition extends AllNestedConditions {
  public H2ComponentCondition() {
    // The REGISTER_BEAN phase runs these checks when beans are registered, not while configuration
    // classes are parsed.
    super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
  }

  @ConditionalOnProperty(
      name = "migration_type",
      havingValue = "h2"
  )
  static class H2Migration {}

  /**
   * With no havingValue, any value of content_migration other than false passes, but the property
   * must be set.
   */
  @ConditionalOnProperty(name = "content_migration")
  static class ComponentMigration {}
}
