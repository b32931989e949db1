/*
 * Stand-in for Restlet 1.x (no registry serves it): the parameters of a query string.
 */
package org.restlet.data;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Form
    implements Iterable<Parameter>
{
  private final List<String[]> parameters = new ArrayList<>();

  /**
   * Parses "a=1&b=x%20y"; a name without "=" has a null value.
   */
  public Form(final String query) {
    if (query == null || query.isEmpty()) {
      return;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String name = decode(eq < 0 ? pair : pair.substring(0, eq));
      parameters.add(new String[]{name, eq < 0 ? null : decode(pair.substring(eq + 1))});
    }
  }

  public String getFirstValue(final String name) {
    for (String[] parameter : parameters) {
      if (parameter[0].equals(name)) {
        return parameter[1];
      }
    }
    return null;
  }

  private static String decode(final String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  /**
   * The first value of the parameter, its name matched ignoring case when asked.
   */
  public String getFirstValue(final String name, final boolean ignoreCase) {
    for (String[] parameter : parameters) {
      if (ignoreCase ? parameter[0].equalsIgnoreCase(name) : parameter[0].equals(name)) {
        return parameter[1];
      }
    }
    return null;
  }

  public String getFirstValue(final String name, final boolean ignoreCase, final String defaultValue) {
    String value = getFirstValue(name, ignoreCase);
    return value != null ? value : defaultValue;
  }

  /**
   * The parameters as a query string, encoded in the character set.
   */
  public String getQueryString(final CharacterSet characterSet) {
    StringBuilder query = new StringBuilder();
    for (String[] parameter : parameters) {
      if (query.length() > 0) {
        query.append('&');
      }
      query.append(java.net.URLEncoder.encode(parameter[0], characterSet.toCharset()));
      if (parameter[1] != null) {
        query.append('=').append(java.net.URLEncoder.encode(parameter[1], characterSet.toCharset()));
      }
    }
    return query.toString();
  }

  public int size() {
    return parameters.size();
  }

  @Override
  public Iterator<Parameter> iterator() {
    List<Parameter> result = new ArrayList<>();
    for (String[] parameter : parameters) {
      result.add(new Parameter(parameter[0], parameter[1]));
    }
    return result.iterator();
  }
}
