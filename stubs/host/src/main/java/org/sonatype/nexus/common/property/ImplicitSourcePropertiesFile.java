/*
 * Stand-in for the host's properties files: properties kept in a place the subclass knows (a file, a remote blob).
 */
package org.sonatype.nexus.common.property;

import java.io.IOException;
import java.util.Properties;

public abstract class ImplicitSourcePropertiesFile
    extends Properties
{
  public abstract void load() throws IOException;

  public abstract void store() throws IOException;

  public abstract boolean exists() throws IOException;

  public abstract void remove() throws IOException;
}
