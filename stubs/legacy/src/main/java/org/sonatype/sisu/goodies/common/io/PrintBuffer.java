/*
 * Stand-in for the older host's goodies library: a print writer into a string.
 */
package org.sonatype.sisu.goodies.common.io;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PrintBuffer
    extends PrintWriter
{
  public PrintBuffer() {
    super(new StringWriter());
  }

  public void formatln(final String format, final Object... args) {
    format(format, args);
    println();
  }

  @Override
  public String toString() {
    flush();
    return out.toString();
  }
}
