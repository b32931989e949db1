/*
 * Stand-in for the host's API key store: a stored key with who created it for its user.
 */
package org.sonatype.nexus.internal.security.apikey;

import org.sonatype.nexus.security.authc.apikey.ApiKey;

public interface ApiKeyInternal
    extends ApiKey
{
  String getCreatedByUserId();

  String getCreatedByRealm();
}
