/*
 * Lets around advice resume LdapServerComponent.remove_aroundBody26 with state[0] as the
 * component, state[1] as the String and state[2] as the join point. run ignores its args and
 * returns null.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure27 extends AroundClosure {
   public LdapServerComponent$AjcClosure27(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      LdapServerComponent.remove_aroundBody26((LdapServerComponent)state[0], (String)state[1], (JoinPoint)state[2]);
      return null;
   }
}
