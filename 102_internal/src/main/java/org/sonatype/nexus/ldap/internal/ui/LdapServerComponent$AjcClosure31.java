/*
 * Lets around advice resume LdapServerComponent.changeOrder_aroundBody30 with state[0] as the
 * component, state[1] as the raw List and state[2] as the join point. run ignores its args and
 * returns null.
 */
package org.sonatype.nexus.ldap.internal.ui;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure31 extends AroundClosure {
   public LdapServerComponent$AjcClosure31(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      LdapServerComponent.changeOrder_aroundBody30((LdapServerComponent)state[0], (List)state[1], (JoinPoint)state[2]);
      return null;
   }
}
