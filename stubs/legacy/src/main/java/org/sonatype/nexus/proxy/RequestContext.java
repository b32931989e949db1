/*
 * Stand-in for the older host's repository API: values carried with a request; a value not set here
 * is looked up in the parent context.
 */
package org.sonatype.nexus.proxy;

import java.util.HashMap;

public class RequestContext
    extends HashMap<String, Object>
{
  private RequestContext parent;

  public RequestContext getParentContext() {
    return parent;
  }

  public void setParentContext(final RequestContext parent) {
    for (RequestContext p = parent; p != null; p = p.parent) {
      if (p == this) {
        throw new IllegalArgumentException("Context cannot be its own ancestor");
      }
    }
    this.parent = parent;
  }

  @Override
  public boolean containsKey(final Object key) {
    return super.containsKey(key) || (parent != null && parent.containsKey(key));
  }

  @Override
  public Object get(final Object key) {
    if (super.containsKey(key)) {
      return super.get(key);
    }
    return parent != null ? parent.get(key) : null;
  }

  public static final String CTX_REQUEST_URL = "request.url";

  /**
   * The URL the request came in on, as the client sent it.
   */
  public String getRequestUrl() {
    return (String) get(CTX_REQUEST_URL);
  }

  public void setRequestUrl(final String url) {
    put(CTX_REQUEST_URL, url);
  }

  /**
   * The root URL of the server as the client reached it.
   */
  public void setRequestAppRootUrl(final String url) {
    put("request.appRootUrl", url);
  }
}
