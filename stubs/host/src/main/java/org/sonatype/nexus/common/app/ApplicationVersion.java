/*
 * Stand-in for the host's application API: version and edition of the server.
 */
package org.sonatype.nexus.common.app;

public interface ApplicationVersion
{
  String getVersion();

  String getEdition();

  String getBuildRevision();

  /**
   * The lowest version of the older server line that this server can upgrade from (setting
   * {@code nexus.migration.nexus2CompatibleVersion}).
   */
  default String getNexus2CompatibleVersion() {
    return System.getProperty("nexus.migration.nexus2CompatibleVersion", "2.x");
  }
}
