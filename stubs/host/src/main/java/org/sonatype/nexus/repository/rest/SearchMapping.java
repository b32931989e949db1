/*
 * Stand-in for the host's search API: a search parameter alias of a format attribute.
 */
package org.sonatype.nexus.repository.rest;

import org.sonatype.nexus.repository.rest.sql.SearchField;

public class SearchMapping
{
  private final String alias;

  private final String attribute;

  private final String description;

  private final SearchField field;

  private final boolean exactMatch;

  public SearchMapping(final String alias, final String attribute, final String description, final SearchField field) {
    this(alias, attribute, description, field, false);
  }

  /**
   * A mapping whose values are compared whole (exact match) or token by token.
   */
  public SearchMapping(final String alias, final String attribute, final String description, final SearchField field,
                       final boolean exactMatch)
  {
    this.alias = alias;
    this.attribute = attribute;
    this.description = description;
    this.field = field;
    this.exactMatch = exactMatch;
  }

  public boolean isExactMatch() {
    return exactMatch;
  }

  public String getAlias() {
    return alias;
  }

  public String getAttribute() {
    return attribute;
  }

  public String getDescription() {
    return description;
  }

  public SearchField getField() {
    return field;
  }
}
