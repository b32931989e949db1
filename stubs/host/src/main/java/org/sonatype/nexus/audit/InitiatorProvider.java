/*
 * Stand-in for the host's audit initiator: the current subject's principal and the client address of the
 * request, "principal/address".
 */
package org.sonatype.nexus.audit;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Component;

@Component
public class InitiatorProvider
{
  public static final String UNKNOWN = "*UNKNOWN";

  public String get() {
    try {
      Subject subject = SecurityUtils.getSubject();
      Object principal = subject.getPrincipal();
      String host = subject.getSession(false) != null ? subject.getSession(false).getHost() : null;
      return (principal != null ? principal.toString() : "anonymous") + (host != null ? "/" + host : "");
    }
    catch (UnavailableSecurityManagerException e) {
      return UNKNOWN;
    }
  }
}
