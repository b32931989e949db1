/*
 * Stand-in for the host's cooperation API: the work whose result concurrent callers share.
 */
package org.sonatype.nexus.common.cooperation2;

import java.io.IOException;

@FunctionalInterface
public interface IOCall<T>
{
  T call() throws IOException;
}
