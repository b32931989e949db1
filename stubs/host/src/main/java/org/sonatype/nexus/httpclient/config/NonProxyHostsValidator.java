/*
 * Stand-in for the host's HTTP client settings: the check of the patterns of hosts reached without the proxy.
 */
package org.sonatype.nexus.httpclient.config;

import java.util.regex.Pattern;

public final class NonProxyHostsValidator
{
  /**
   * A host name or address, or such a name with "*" for any part, e.g. "*.example.org", "10.*", "localhost".
   */
  private static final Pattern HOST = Pattern.compile("^(\\*|[a-zA-Z0-9_-]+\\*?|\\*[a-zA-Z0-9_-]+)"
      + "(\\.(\\*|[a-zA-Z0-9_-]+\\*?|\\*[a-zA-Z0-9_-]+))*$|^\\[?[0-9a-fA-F:*]+]?$");

  private NonProxyHostsValidator() {
  }

  public static boolean isValid(final String host) {
    return host != null && HOST.matcher(host.trim()).matches();
  }
}
