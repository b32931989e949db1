/*
 * Stand-in for the older host's templates: a component offering templates.
 */
package org.sonatype.nexus.templates;

public interface TemplateProvider
{
  TemplateSet getTemplates();
}
