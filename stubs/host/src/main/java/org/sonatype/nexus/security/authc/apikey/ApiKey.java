/*
 * Stand-in for the host's API key API: a key of a domain held for principals.
 */
package org.sonatype.nexus.security.authc.apikey;

import java.time.OffsetDateTime;

import org.apache.shiro.subject.PrincipalCollection;

public interface ApiKey
{
  String getDomain();

  PrincipalCollection getPrincipals();

  char[] getApiKey();

  OffsetDateTime getCreated();
}
