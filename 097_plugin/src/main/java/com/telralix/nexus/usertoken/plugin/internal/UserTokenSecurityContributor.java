/*
 * Contributes four application privileges for user token features to the security configuration.
 * Each privilege pairs an id and a description with one of the four domain constants and a
 * comma-separated action list. The domain and privilege id constants are public, so other code can
 * refer to the same names.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenSecurityContributor
    extends SecurityContributorSupport
    implements SecurityContributor
{
  //Current user token domain
  public static final String USERTOKEN_CURRENT_DOMAIN = "usertoken-current";

  //user token domain
  public static final String USERTOKEN_USER_DOMAIN = "usertoken-user";

  //user tokens domain
  public static final String USERTOKEN_USERS_DOMAIN = "usertoken-users";

  //user token settings domain
  public static final String USERTOKEN_SETTINGS_DOMAIN = "usertoken-settings";

  /**
   * Current user token privilege.
   */
  public static final String USERTOKEN_CURRENT_PRIV_ID = "nx-usertoken-current";

  public static final String USERTOKEN_CURRENT_PRIV_DESCRIPTION = "All permissions for Current User Token";

  /**
   * User token privilege of single or self user.
   */
  public static final String USERTOKEN_USER_RESET_PRIV_ID = "nx-usertoken-user";

  public static final String USERTOKEN_USER_RESET_PRIV_DESCRIPTION = "Reset permission for User Token";

  /**
   * User token privilege of all users.
   */
  public static final String USERTOKEN_USER_RESET_ALL_PRIV_ID = "nx-usertoken-users";

  public static final String USERTOKEN_USER_RESET_ALL_PRIV_DESCRIPTION = "Reset permission for all User Tokens";

  /**
   * User token settings update privilege.
   */
  public static final String USERTOKEN_SETTINGS_UPDATE_PRIV_ID = "nx-usertoken-settings";

  public static final String USERTOKEN_SETTINGS_UPDATE_PRIV_DESCRIPTION = "Update permission for User Token settings";

  /**
   * Current user token domain supported actions.
   */
  public static final String ACTION_CURRENT = String.join(",", "create", "read", "delete");

  /**
   * Builds a new MemorySecurityConfiguration on each call and adds one privilege per domain. All
   * inputs are constants, so every call yields the same four privileges.
   */
  public SecurityConfiguration getContribution() {
    MemorySecurityConfiguration configuration = new MemorySecurityConfiguration();
    // ACTION_CURRENT expands to "create,read,delete", so the current-user privilege covers
    // creating, reading and deleting in the usertoken-current domain.
    configuration.addPrivilege(createApplicationPrivilege(
        USERTOKEN_CURRENT_PRIV_ID,
        USERTOKEN_CURRENT_PRIV_DESCRIPTION,
        USERTOKEN_CURRENT_DOMAIN,
        ACTION_CURRENT)
    );

    // The "*" action matches every action in the usertoken-user domain rather than a fixed list.
    configuration.addPrivilege(createApplicationPrivilege(
        USERTOKEN_USER_RESET_PRIV_ID,
        USERTOKEN_USER_RESET_PRIV_DESCRIPTION,
        USERTOKEN_USER_DOMAIN,
        "*")
    );

    // String.join yields "read,delete" here. Unlike the current-user privilege, this one has no
    // create action.
    configuration.addPrivilege(createApplicationPrivilege(
        USERTOKEN_USER_RESET_ALL_PRIV_ID,
        USERTOKEN_USER_RESET_ALL_PRIV_DESCRIPTION,
        USERTOKEN_USERS_DOMAIN,
        String.join(",", "read", "delete")
    ));

    // The action list is written as a literal string, "update,read", instead of being built with
    // String.join like the others.
    configuration.addPrivilege(createApplicationPrivilege(
        USERTOKEN_SETTINGS_UPDATE_PRIV_ID,
        USERTOKEN_SETTINGS_UPDATE_PRIV_DESCRIPTION,
        USERTOKEN_SETTINGS_DOMAIN,
        "update,read"
    ));

    return configuration;
  }
}
