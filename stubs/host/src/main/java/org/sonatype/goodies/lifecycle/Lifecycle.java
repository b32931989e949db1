/*
 * Stand-in for the host's goodies library: something that is started and stopped.
 */
package org.sonatype.goodies.lifecycle;

public interface Lifecycle
{
  void start() throws Exception;

  void stop() throws Exception;
}
