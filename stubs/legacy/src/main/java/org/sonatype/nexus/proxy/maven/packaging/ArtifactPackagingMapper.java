/*
 * Stand-in for the older host's repository API: the file extension of a Maven packaging.
 */
package org.sonatype.nexus.proxy.maven.packaging;

public interface ArtifactPackagingMapper
{
  String getExtensionForPackaging(String packaging);
}
