/*
 * Lets around advice resume LdapServerComponent.update_aroundBody18: run ignores its args and
 * passes state[0] as the component, state[1] as the LdapServerXO and state[2] as the join point.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure19 extends AroundClosure {
   public LdapServerComponent$AjcClosure19(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return LdapServerComponent.update_aroundBody18((LdapServerComponent)state[0], (LdapServerXO)state[1], (JoinPoint)state[2]);
   }
}
