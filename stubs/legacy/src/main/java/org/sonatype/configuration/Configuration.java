/*
 * Stand-in for the older host's configuration library: a versioned settings model.
 */
package org.sonatype.configuration;

public interface Configuration
{
  String getVersion();

  void setVersion(String version);
}
