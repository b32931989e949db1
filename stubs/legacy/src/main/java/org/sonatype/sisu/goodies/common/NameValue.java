/*
 * Stand-in for the older host's goodies library: reads "name=value" pairs, e.g. "a=1&b=2" or "a=1,b=2".
 */
package org.sonatype.sisu.goodies.common;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NameValue
{
  public static final String TRUE = Boolean.TRUE.toString();

  /**
   * Pairs are split at "," or "&".
   */
  public static final String DEFAULT_SEPARATOR = ",|&";

  private NameValue() {
  }

  public static Map<String, String> decode(final String input) {
    return decode(DEFAULT_SEPARATOR, input, true);
  }

  /**
   * Splits the input at the separator (a regular expression), each part at its first "="; a part without "=" is
   * a name with the value "true". Empty parts are skipped.
   */
  public static Map<String, String> decode(final String separatorRegex, final String input, final boolean trim) {
    Map<String, String> result = new LinkedHashMap<>();
    for (String part : input.split(separatorRegex)) {
      if (trim) {
        part = part.trim();
      }
      if (part.isEmpty()) {
        continue;
      }
      int i = part.indexOf('=');
      String name = i < 0 ? part : part.substring(0, i);
      String value = i < 0 ? TRUE : part.substring(i + 1);
      result.put(trim ? name.trim() : name, trim ? value.trim() : value);
    }
    return result;
  }
}
