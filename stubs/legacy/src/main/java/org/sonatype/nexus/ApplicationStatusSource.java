/*
 * Stand-in for the older host's core: the component telling the edition and version of the
 * application.
 */
package org.sonatype.nexus;

public interface ApplicationStatusSource
{
  /**
   * The state of the server this source tells about.
   */
  default SystemStatus getSystemStatus() {
    return SystemStatus.of(this);
  }
}
