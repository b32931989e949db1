/*
 * Stand-in for the older host's configuration model: a repository type's own settings, read from
 * their XML tree.
 */
package org.sonatype.nexus.configuration.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.util.xml.Xpp3Dom;

public abstract class AbstractXpp3DomExternalConfigurationHolder
{
  private final Xpp3Dom configuration;

  protected AbstractXpp3DomExternalConfigurationHolder(final Xpp3Dom configuration) {
    this.configuration = configuration != null ? configuration : new Xpp3Dom("externalConfiguration");
  }

  public Xpp3Dom getRootNode() {
    return configuration;
  }

  /**
   * The text of the named child, or the default when there is none.
   */
  protected String getNodeValue(final String name, final String defaultValue) {
    Xpp3Dom node = configuration.getChild(name);
    return node != null && node.getValue() != null ? node.getValue() : defaultValue;
  }

  /**
   * The texts of the children of the named child.
   */
  protected List<String> getNodeValues(final String name) {
    List<String> result = new ArrayList<>();
    Xpp3Dom node = configuration.getChild(name);
    if (node != null) {
      for (Xpp3Dom child : node.getChildren()) {
        result.add(child.getValue());
      }
    }
    return result;
  }
}
