/*
 * Spring condition that matches only the exact value h2_to_postgres. A missing property returns
 * null, which the constant-first equals treats as no match rather than failing.
 */
package com.telralix.nexus.db.migrator.condition;

import com.telralix.nexus.db.migrator.config.Constants;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when migration_type names a migration that writes into PostgreSQL.
 */
public class PostgresMigrationCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return Constants.MIGRATION_TYPE_H2_TO_POSTGRES.equals(context.getEnvironment().getProperty(Constants.MIGRATION_TYPE));
  }
}
