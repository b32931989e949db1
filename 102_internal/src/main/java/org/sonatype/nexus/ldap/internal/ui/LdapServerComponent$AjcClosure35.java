/*
 * Lets around advice resume LdapServerComponent.clearCache_aroundBody34 with state[0] as the
 * component and state[1] as the join point. run ignores its args and returns null.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure35 extends AroundClosure {
   public LdapServerComponent$AjcClosure35(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      LdapServerComponent.clearCache_aroundBody34((LdapServerComponent)state[0], (JoinPoint)state[1]);
      return null;
   }
}
