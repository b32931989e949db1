/*
 * Lets around advice resume LdapServerComponent.verifyUserMapping_aroundBody44: run ignores its
 * args and passes state[0] as the component, state[1] as the LdapServerXO and state[2] as the join
 * point.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure45 extends AroundClosure {
   public LdapServerComponent$AjcClosure45(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return LdapServerComponent.verifyUserMapping_aroundBody44((LdapServerComponent)state[0], (LdapServerXO)state[1], (JoinPoint)state[2]);
   }
}
