/*
 * Stand-in for the host's security facet: whether the current subject may make a request of the repository.
 */
package org.sonatype.nexus.repository.security;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Request;

@Facet.Exposed
public interface SecurityFacet
    extends Facet
{
  /**
   * @throws org.apache.shiro.authz.AuthorizationException when not permitted
   */
  void ensurePermitted(Request request);
}
