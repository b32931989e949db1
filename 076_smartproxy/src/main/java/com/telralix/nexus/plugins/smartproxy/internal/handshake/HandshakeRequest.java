/*
 * Parses the extra path of a handshake request into name/value parameters and exposes the token
 * and node entries. An instance is stored in the request context under KEY so that the response
 * generator can read it later.
 */
package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.NameValue;

import static org.sonatype.nexus.util.Tokens.isEmpty;

/**
 * Handshake request.
 *
 * {@link org.sonatype.nexus.proxy.RequestContext} attribute.
 */
public class HandshakeRequest
    extends ComponentSupport
{
  @NonNls
  public static final String KEY = "smartproxy.handshakeRequest";

  @NonNls
  public static final String TOKEN_KEY = "t";

  @NonNls
  public static final String NODE_KEY = "n";

  private final Map<String, String> parameters;

  public HandshakeRequest(final String extraPath) {
    parameters = NameValue.decode(extraPath);
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public String getToken() {
    return getParameters().get(TOKEN_KEY);
  }

  public String getNode() {
    return getParameters().get(NODE_KEY);
  }

  /**
   * A request counts as valid only when both the t and n parameters hold non-empty values; if
   * either one is missing, the request is invalid.
   */
  public boolean isValid() {
    return !isEmpty(getToken()) && !isEmpty(getNode());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "parameters=" + parameters +
        '}';
  }
}
