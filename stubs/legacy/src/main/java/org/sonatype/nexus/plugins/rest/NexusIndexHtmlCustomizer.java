/*
 * Stand-in for the older host's REST layer: adds a plugin's scripts and styles to the UI page.
 */
package org.sonatype.nexus.plugins.rest;

import java.util.Map;

public interface NexusIndexHtmlCustomizer
{
  /**
   * Markup to add at the end of the page's head, or null.
   */
  String getPostHeadContribution(Map<String, Object> context);
}
