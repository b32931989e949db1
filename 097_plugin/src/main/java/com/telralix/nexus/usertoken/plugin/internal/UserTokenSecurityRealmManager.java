/*
 * Makes sure the realm named by REALM_NAME is on in the realm manager. The check before enabling
 * makes repeated calls harmless: only a call that finds the realm off logs and enables it, and
 * later calls do nothing.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Turns the user token realm on.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenSecurityRealmManager
    extends ComponentSupport
{
  /**
   * Must equal the name the realm is registered under, since both the check and the enable go by
   * this text.
   */
  public static final String REALM_NAME = "User-Token-Realm";

  private final RealmManager realmManager;

  @Autowired
  public UserTokenSecurityRealmManager(final RealmManager realmManager) {
    this.realmManager = checkNotNull(realmManager);
  }

  public void enableSecurityRealm() {
    if (!realmManager.isRealmEnabled(REALM_NAME)) {
      log.info("Enabling the user token realm");
      realmManager.enableRealm(REALM_NAME);
    }
  }
}
