/*
 * Stand-in for the host's stream supplier: each call opens a new stream of the same bytes.
 */
package org.sonatype.nexus.common.io;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface InputStreamSupplier
{
  InputStream get() throws IOException;
}
