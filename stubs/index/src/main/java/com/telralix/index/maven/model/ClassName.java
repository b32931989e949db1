/*
 * Stand-in for the outside RDF index library: the name of a class an artifact holds, as 'a.b.C'.
 */
package com.telralix.index.maven.model;

import java.util.jar.JarEntry;

import com.telralix.index.api.model.Literal;

public final class ClassName
    implements Literal
{
  private final String value;

  private ClassName(final String value) {
    this.value = value;
  }

  public static ClassName className(final String value) {
    return new ClassName(value);
  }

  /**
   * The class of a jar entry "a/b/C.class".
   */
  public static ClassName className(final JarEntry entry) {
    String name = entry.getName();
    return new ClassName(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ClassName && value.equals(((ClassName) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
