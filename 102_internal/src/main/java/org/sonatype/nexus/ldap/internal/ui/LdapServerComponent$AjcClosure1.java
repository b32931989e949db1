/*
 * Lets around advice resume LdapServerComponent.read_aroundBody0: run ignores its args and passes
 * state[0] as the component and state[1] as the join point.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure1 extends AroundClosure {
   public LdapServerComponent$AjcClosure1(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return LdapServerComponent.read_aroundBody0((LdapServerComponent)state[0], (JoinPoint)state[1]);
   }
}
