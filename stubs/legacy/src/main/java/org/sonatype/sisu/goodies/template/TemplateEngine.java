/*
 * Stand-in for the older host's goodies library: renders a template found beside the owner's
 * class.
 */
package org.sonatype.sisu.goodies.template;

public interface TemplateEngine
{
  String render(Object owner, String template, TemplateParameters parameters);
}
