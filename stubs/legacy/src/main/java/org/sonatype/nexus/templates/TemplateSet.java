/*
 * Stand-in for the older host's templates: the templates of a provider, restricted to one type
 * when a type is given.
 */
package org.sonatype.nexus.templates;

import java.util.ArrayList;
import java.util.List;

public class TemplateSet
{
  private final Class<?> type;

  private final List<Template> templates = new ArrayList<>();

  /**
   * A set taking templates of the type only; any template when null.
   */
  public TemplateSet(final Class<?> type) {
    this.type = type;
  }

  /**
   * False when the template is not of the set's type.
   */
  public boolean add(final Template template) {
    return (type == null || type.isInstance(template)) && templates.add(template);
  }

  public List<Template> getTemplatesList() {
    return templates;
  }
}
