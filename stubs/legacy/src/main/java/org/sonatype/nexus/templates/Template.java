/*
 * Stand-in for the older host's templates: a template of something the server makes (a repository).
 */
package org.sonatype.nexus.templates;

public interface Template
{
  String getId();

  String getDescription();
}
