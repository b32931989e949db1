/*
 * Spring condition on migration_type. A missing property is read as an empty string, which is not
 * in the list, so an absent type and an unknown type both match.
 */
package com.telralix.nexus.db.migrator.condition;

import com.telralix.nexus.db.migrator.config.Constants;

import java.util.List;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when migration_type is missing or names no supported migration.
 */
public class InvalidMigrationTypeCondition implements Condition {

  /**
   * MigratorApplication checks this same list before launching, so a type added here passes both
   * checks.
   */
  public static final List<String> MIGRATION_TYPES =
      List.of(Constants.MIGRATION_TYPE_H2, Constants.MIGRATION_TYPE_H2_TO_POSTGRES);

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return !MIGRATION_TYPES.contains(context.getEnvironment().getProperty(Constants.MIGRATION_TYPE, ""));
  }
}
