/*
 * Stand-in for the host's stream supplier: each call opens a new stream of the same bytes.
 * (A stream payload takes it as its own supplier.)
 */
package org.sonatype.nexus.common.io;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface InputStreamSupplier
    extends org.sonatype.nexus.repository.view.payloads.StreamPayload.InputStreamSupplier
{
  InputStream get() throws IOException;
}
