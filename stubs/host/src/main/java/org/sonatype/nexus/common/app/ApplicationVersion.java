/*
 * Stand-in for the host's application API: version and edition of the server.
 */
package org.sonatype.nexus.common.app;

public interface ApplicationVersion
{
  String getVersion();

  String getEdition();

  String getBuildRevision();
}
