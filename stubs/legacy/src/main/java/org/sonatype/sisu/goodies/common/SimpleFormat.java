/*
 * Stand-in for the older host's goodies library: String.format that never fails: on a pattern the arguments do not fit,
 * it gives the pattern and the arguments as they are.
 */
package org.sonatype.sisu.goodies.common;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class SimpleFormat
{
  public static String format(final String pattern, final Object... args) {
    try {
      return String.format(pattern, args);
    }
    catch (IllegalFormatException e) {
      return pattern + " " + Arrays.toString(args);
    }
  }
}
