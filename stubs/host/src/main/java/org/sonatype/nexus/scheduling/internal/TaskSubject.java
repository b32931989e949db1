/*
 * Stand-in for the host's task user: a task runs as the system's own user, "system", a subject logged in to a
 * security manager of its own whose one realm grants it every permission.
 */
package org.sonatype.nexus.scheduling.internal;

import java.util.concurrent.Callable;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.authz.permission.AllPermission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

public final class TaskSubject
{
  public static final String USER_ID = "system";

  private static final String REALM = "System";

  private static final DefaultSecurityManager SECURITY_MANAGER = new DefaultSecurityManager(new AuthorizingRealm()
  {
    {
      setName(REALM);
      setAuthorizationCachingEnabled(false);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
      SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
      info.addObjectPermission(new AllPermission());
      return info;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
      return null;
    }
  });

  private TaskSubject() {
  }

  /**
   * Calls the task's work as the task user, bound to this thread for the call (the server's security manager stays
   * the thread's own).
   */
  public static <T> T call(final Callable<T> work) throws Exception {
    Subject subject = new Subject.Builder(SECURITY_MANAGER).principals(new SimplePrincipalCollection(USER_ID, REALM))
        .authenticated(true).buildSubject();
    Subject previous = ThreadContext.getSubject();
    ThreadContext.bind(subject);
    try {
      return work.call();
    }
    finally {
      if (previous != null) {
        ThreadContext.bind(previous);
      }
      else {
        ThreadContext.unbindSubject();
      }
    }
  }
}
