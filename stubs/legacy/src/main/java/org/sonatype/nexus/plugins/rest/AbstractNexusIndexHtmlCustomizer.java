/*
 * Stand-in for the older host's REST layer: adds a plugin's markup to the UI's index.html.
 */
package org.sonatype.nexus.plugins.rest;

import java.util.Map;

public abstract class AbstractNexusIndexHtmlCustomizer
{
  /**
   * Markup put at the end of the page head; null adds nothing.
   */
  public String getPostHeadContribution(final Map<String, Object> context) {
    return null;
  }
}
