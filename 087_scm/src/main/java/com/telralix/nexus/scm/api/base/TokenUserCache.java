package com.telralix.nexus.scm.api.base;

/**
 * Return null for an unknown token; getScmUserId then asks the SCM server and stores the result.
 */
public interface TokenUserCache
{
  /**
   * Obtain the Global ID of the user who is using this token
   * @param token the authentication token
   * @return the global id of the user
   */
  String getTokenUser(String token);

  /**
   * Add the association between a token and user id to the cache
   * @param token the authentication token
   * @param userId the global id of the user
   */
  void putTokenUser(String token, String userId);
}
