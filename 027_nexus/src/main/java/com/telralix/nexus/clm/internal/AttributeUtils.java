package com.telralix.nexus.clm.internal;

import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeUtils
{
  private static final Logger log = LoggerFactory.getLogger(AttributeUtils.class);

  private AttributeUtils() { }

  /**
   * Tries to parse the provided value with the parser function.
   *
   * @param value the string to parse
   * @param parser the parsing function
   * @param <T> the type of object the parsing function returns and what we will return
   */
  @Nullable
  public static <T> T tryParse(final String value, final Function<String, T> parser) {
    // A null value returns null without calling the parser.
    if (value != null) {
      try {
        // Only IllegalArgumentException is swallowed, which includes NumberFormatException; any
        // other exception from the parser propagates.
        return parser.apply(value);
      }
      catch (IllegalArgumentException e) {
        // ignore invalid values
        log.debug("Invalid value {}", value, e);
      }
    }
    // Reached for null input or for a value the parser rejected.
    return null;
  }
}
