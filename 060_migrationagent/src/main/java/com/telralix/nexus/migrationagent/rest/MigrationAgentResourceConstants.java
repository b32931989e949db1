/*
 * Holds shared string constants for the migration agent REST resources: protocol version
 * identifiers, the name of the header that carries the access token, and the Smile media type.
 */
package com.telralix.nexus.migrationagent.rest;

/**
 * Siesta resource constants for migration agent.
 *
 */
public final class MigrationAgentResourceConstants
{
  public static final String PROTOCOL_V1 = "migration/1";

  public static final String PROTOCOL_V2 = "migration/2";

  public static final String PROTOCOL_V3 = "migration/3";

  public static final String PROTOCOL_V4 = "migration/4";

  public static final String PROTOCOL_V5 = "migration/5";

  public static final String PROTOCOL_V6 = "migration/6";

  /**
   * RepositoryChangelogResource reads this header and validates it before doing any work.
   */
  public static final String ACCESS_TOKEN_HEADER = "X-NX-Migration-Access-Token";

  public static final String APPLICATION_JACKSON_SMILE = "application/x-jackson-smile";

  private MigrationAgentResourceConstants() {
    // empty
  }
}
