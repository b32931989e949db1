/*
 * Holds the id of the profile property on staging privileges.
 */
package com.telralix.nexus.staging.security;

public interface StagingPrivilegeProfilePropertyDescriptorConst
{

    // Const

    String ID = "profile";

}
