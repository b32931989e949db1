/*
 * Stand-in for Restlet 1.x (no registry serves it): a character set, by its name.
 */
package org.restlet.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharacterSet
{
  public static final CharacterSet UTF_8 = new CharacterSet(StandardCharsets.UTF_8.name());

  private final String name;

  public CharacterSet(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Charset toCharset() {
    return Charset.forName(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
