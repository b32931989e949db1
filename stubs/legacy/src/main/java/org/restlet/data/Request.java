/*
 * Stand-in for Restlet 1.x (no registry serves it): an incoming call, with the attributes its
 * route extracted from the URI template.
 */
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

public class Request
{
  private Reference resourceRef;

  private final Map<String, Object> attributes = new HashMap<>();

  public Request(final Reference resourceRef) {
    this.resourceRef = resourceRef;
  }

  public Request() {
    this(null);
  }

  public void setResourceRef(final Reference resourceRef) {
    this.resourceRef = resourceRef;
  }

  public Reference getResourceRef() {
    return resourceRef;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  private final ClientInfo clientInfo = new ClientInfo();

  private ChallengeResponse challengeResponse;

  private Method method;

  private Reference originalRef;

  private boolean confidential;

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  /**
   * The credentials the client sent, or null.
   */
  public ChallengeResponse getChallengeResponse() {
    return challengeResponse;
  }

  public void setChallengeResponse(final ChallengeResponse challengeResponse) {
    this.challengeResponse = challengeResponse;
  }

  public Method getMethod() {
    return method;
  }

  public void setMethod(final Method method) {
    this.method = method;
  }

  /**
   * The URI as the client sent it; the resource reference when the call was not rewritten.
   */
  public Reference getOriginalRef() {
    return originalRef != null ? originalRef : resourceRef;
  }

  public void setOriginalRef(final Reference originalRef) {
    this.originalRef = originalRef;
  }

  /**
   * Whether the call came over a secure connection (HTTPS).
   */
  public boolean isConfidential() {
    return confidential;
  }

  public void setConfidential(final boolean confidential) {
    this.confidential = confidential;
  }
}
