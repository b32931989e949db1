/*
 * Lets around advice resume LdapServerComponent.create_aroundBody14: run ignores its args and
 * passes state[0] as the component, state[1] as the LdapServerXO and state[2] as the join point.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure15 extends AroundClosure {
   public LdapServerComponent$AjcClosure15(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return LdapServerComponent.create_aroundBody14((LdapServerComponent)state[0], (LdapServerXO)state[1], (JoinPoint)state[2]);
   }
}
