/*
 * Lets around advice resume LdapServerComponent.verifyLogin_aroundBody50 with state[0] as the
 * component, state[1] as the LdapServerXO, state[2] and state[3] as the two Strings, and state[4]
 * as the join point. run returns null.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure51 extends AroundClosure {
   public LdapServerComponent$AjcClosure51(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      LdapServerComponent.verifyLogin_aroundBody50((LdapServerComponent)state[0], (LdapServerXO)state[1], (String)state[2], (String)state[3], (JoinPoint)state[4]);
      return null;
   }
}
