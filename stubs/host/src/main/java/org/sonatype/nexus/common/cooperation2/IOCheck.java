/*
 * Stand-in for the host's cooperation API: looks for a result already there before the work is done.
 */
package org.sonatype.nexus.common.cooperation2;

import java.io.IOException;
import java.util.Optional;

@FunctionalInterface
public interface IOCheck<T>
{
  Optional<T> check() throws IOException;
}
