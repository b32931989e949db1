package com.telralix.nexus.oauth2.api;

/**
 * Token to request
 */
public enum RequestToken {
  /**
   * Chooses which token getToken takes from a successful response.
   */
  ACCESS_TOKEN,
  ID_TOKEN;
}
