/*
 * Stand-in for the host's application API: version read from the server's build, edition from the subclass.
 */
package org.sonatype.nexus.common.app;

public abstract class ApplicationVersionSupport
    implements ApplicationVersion
{
  @Override
  public String getVersion() {
    String version = getClass().getPackage().getImplementationVersion();
    return version != null ? version : "1.0.0-SNAPSHOT";
  }

  @Override
  public String getBuildRevision() {
    return "unknown";
  }
}
