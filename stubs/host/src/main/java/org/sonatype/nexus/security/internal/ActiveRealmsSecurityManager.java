/*
 * Stand-in for the host's security manager: its realms are those of the server that the realm configuration lists,
 * in its order; only they authenticate and authorize, and a change of the configuration holds from the next request
 * on.
 */
package org.sonatype.nexus.security.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.authz.ModularRealmAuthorizer;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.sonatype.nexus.security.realm.RealmManager;

public class ActiveRealmsSecurityManager
    extends DefaultWebSecurityManager
{
  private final RealmManager realmManager;

  public ActiveRealmsSecurityManager(final List<Realm> serverRealms, final RealmManager realmManager) {
    super(serverRealms);
    this.realmManager = realmManager;
    setAuthenticator(new ModularRealmAuthenticator()
    {
      @Override
      public Collection<Realm> getRealms() {
        return ActiveRealmsSecurityManager.this.getRealms();
      }

      @Override
      protected AuthenticationInfo doAuthenticate(final AuthenticationToken token) {
        if (getRealms().isEmpty()) {
          throw new AuthenticationException("No realm is active");
        }
        return super.doAuthenticate(token);
      }
    });
    setAuthorizer(new ModularRealmAuthorizer(serverRealms)
    {
      @Override
      public Collection<Realm> getRealms() {
        return ActiveRealmsSecurityManager.this.getRealms();
      }
    });
  }

  @Override
  public Collection<Realm> getRealms() {
    Collection<Realm> realms = super.getRealms();
    if (realmManager == null) {
      // while the constructor runs
      return realms;
    }
    List<Realm> active = new ArrayList<>();
    for (String name : realmManager.getConfiguredRealmIds(true)) {
      realms.stream().filter(realm -> name.equals(realm.getName())).findFirst().ifPresent(active::add);
    }
    return active;
  }
}
