/*
 * Declares a check for anonymous-user HTTP requests and a call to block them.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import javax.servlet.http.HttpServletRequest;

public interface SecurityService
{
  boolean isAnonymousUser(HttpServletRequest request);

  void blockAnonymousUser(HttpServletRequest request);
}
