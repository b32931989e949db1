package com.telralix.nexus.plugins.nuget.security;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * NuGet API key management.
 */
public interface NugetApiKeyStore
{

  /**
   * Create and persist a new API key.
   *
   * @param principals User to associate key with.
   * @return Generated API token.
   */
  char[] createApiKey(PrincipalCollection principals);

  /**
   * Returns the API key and assumes it exists already.
   *
   * @param principals User to check that key exists.
   * @return API token.
   */
  char[] getApiKey(PrincipalCollection principals);

  /**
   * Returns the user associated with the given API key, may be null.
   *
   * @param apiToken A previously generated API token.
   * @return User if a tracked key, null otherwise.
   */
  PrincipalCollection getPrincipals(char[] apiToken);

  /**
   * Remove an API key for the given user.
   *
   * @param principals User to delete all keys for.
   */
  void deleteApiKey(PrincipalCollection principals);

  /**
   * Remove all API keys for all users.
   */
  void purgeApiKeys();

}
