/*
 * Stand-in for the older host's REST layer: publishes a plugin's REST API documentation, read from
 * the docs folder of the plugin's jar, under the plugin's id.
 */
package org.sonatype.nexus.plugins.rest;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public abstract class AbstractDocumentationNexusResourceBundle
    implements NexusResourceBundle
{
  public abstract String getPluginId();

  public abstract String getDescription();

  /**
   * The path segment the documentation is published under, beside the plugin id; empty: none.
   */
  public String getUrlSnippet() {
    return "";
  }

  /**
   * The archive holding the documentation: by default the one holding this bundle.
   */
  protected ZipFile getZipFile() throws IOException {
    return getZipFile(getClass());
  }

  /**
   * The jar the class was loaded from.
   */
  protected ZipFile getZipFile(final Class<?> clazz) throws IOException {
    try {
      return new ZipFile(new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }
    catch (URISyntaxException | NullPointerException e) {
      throw new IOException("Cannot locate the archive of " + clazz.getName(), e);
    }
  }

  /**
   * The documentation is served as it is; nothing more is contributed here.
   */
  @Override
  public List<StaticResource> getContributedResouces() {
    return new ArrayList<>();
  }
}
