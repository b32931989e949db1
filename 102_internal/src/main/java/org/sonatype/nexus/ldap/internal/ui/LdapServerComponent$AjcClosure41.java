/*
 * Lets around advice resume LdapServerComponent.verifyConnection_aroundBody40 with state[0] as the
 * component, state[1] as the LdapServerConnectionXO and state[2] as the join point. run ignores
 * its args and returns null.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure41 extends AroundClosure {
   public LdapServerComponent$AjcClosure41(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      LdapServerComponent.verifyConnection_aroundBody40((LdapServerComponent)state[0], (LdapServerConnectionXO)state[1], (JoinPoint)state[2]);
      return null;
   }
}
