/*
 * Constants for staging privileges: the type StagingPrivilegeDescriptor claims, an admin method
 * name, and fixed permission strings for drop, promote, finish and repository reading.
 */
package com.telralix.nexus.staging.security;

public interface StagingPrivilegeDescriptorConst
{

    // Const

    String TYPE = "staging";

    String METHOD_ADMIN = "admin";

    // Privileges

    String PRIV_STAGING_DROP = "nexus:stagingdrop";

    String PRIV_STAGING_PROMOTE = "nexus:stagingpromote";

    String PRIV_STAGING_FINISH = "nexus:stagingfinish";

    String PRIV_STAGING_REPO_READ = "nexus:stagingprofilerepos";
}
