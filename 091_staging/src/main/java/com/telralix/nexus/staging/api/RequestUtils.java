package com.telralix.nexus.staging.api;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.sonatype.nexus.proxy.access.Action;

public class RequestUtils
{

  /**
   * Converts a request to an action.
   */
  public static Action requestToAction(Request request) {
    return !Method.GET.equals(request.getMethod()) && !Method.HEAD.equals(request.getMethod())
    && !Method.OPTIONS.equals(request.getMethod()) && !Method.TRACE.equals(request.getMethod())
      ? Action.create
      : Action.read;
  }

  /**
   * Helper method for extracting user id either from principal or challenge response.
   */
  public static String extractUserId(Request request) {

    // Try and extract the user "principal"
    if (request.getChallengeResponse() != null && request.getChallengeResponse().getIdentifier() != null) {
      // Assume basic auth for this request
      return request.getChallengeResponse().getIdentifier();
    }

    Subject subject = SecurityUtils.getSubject();
    if (subject != null && subject.getPrincipal() != null) {
      return subject.getPrincipal().toString();
    }
    else {
      return null;
    }
  }
}
