/*
 * Stand-in for Restlet 1.x (no registry serves it): an HTTP method.
 */
package org.restlet.data;

public final class Method
{
  public static final Method GET = new Method("GET");

  public static final Method HEAD = new Method("HEAD");

  public static final Method POST = new Method("POST");

  public static final Method PUT = new Method("PUT");

  public static final Method DELETE = new Method("DELETE");

  public static final Method OPTIONS = new Method("OPTIONS");

  public static final Method TRACE = new Method("TRACE");

  private final String name;

  public Method(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Method && ((Method) o).name.equalsIgnoreCase(name);
  }

  @Override
  public int hashCode() {
    return name.toUpperCase(java.util.Locale.ENGLISH).hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
