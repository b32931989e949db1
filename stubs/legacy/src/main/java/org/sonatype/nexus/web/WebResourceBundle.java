/*
 * Stand-in for the older host's web layer: a set of web resources a plugin contributes.
 */
package org.sonatype.nexus.web;

import java.util.List;

public interface WebResourceBundle
{
  List<WebResource> getResources();
}
