/*
 * Stand-in for the older host's repository API: keeps the maven-metadata.xml files of a Maven
 * repository up to date.
 */
package org.sonatype.nexus.proxy.maven;

import java.io.IOException;

public interface MetadataManager
{
  /**
   * Adds the artifact of the request to the metadata of its artifact (and snapshot) folders.
   */
  void deployArtifact(ArtifactStoreRequest request) throws IOException;
}
