/*
 * Stand-in for the older host's templates: a template id the server does not know.
 */
package org.sonatype.nexus.templates;

public class NoSuchTemplateIdException
    extends Exception
{
  public NoSuchTemplateIdException(final String message) {
    super(message);
  }
}
