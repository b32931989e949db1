package com.telralix.nexus.db.migrator.config;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Names shared by the migrator's conditions, job and processors.
 */
public final class Constants {

  public static final String MIGRATION_TYPE = "migration_type";

  public static final String MIGRATION_TYPE_H2 = "h2";

  public static final String MIGRATION_TYPE_H2_TO_POSTGRES = "h2_to_postgres";

  public static final String JOB_PARAMETER_CONTENT_MIGRATION = "content_migration";

  public static final String JOB_PARAMETER_FORCE = "force";

  /**
   * Realm names the target has no realm for: the older name of the Crowd realm.
   */
  public static final Collection<String> REALMS_TO_SKIP = List.of("CrowdRealm");

  public static final String SEPARATOR = File.separator;

  private Constants() {
  }
}
