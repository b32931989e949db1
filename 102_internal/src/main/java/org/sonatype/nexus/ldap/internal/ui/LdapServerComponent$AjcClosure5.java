/*
 * Lets around advice resume LdapServerComponent.readReferences_aroundBody4: run ignores its args
 * and passes state[0] as the component and state[1] as the join point.
 */
package org.sonatype.nexus.ldap.internal.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LdapServerComponent$AjcClosure5 extends AroundClosure {
   public LdapServerComponent$AjcClosure5(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return LdapServerComponent.readReferences_aroundBody4((LdapServerComponent)state[0], (JoinPoint)state[1]);
   }
}
