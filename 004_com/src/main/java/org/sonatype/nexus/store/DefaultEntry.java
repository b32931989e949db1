/*
 * Immutable pair of an id and a content object, fixed in the constructor and returned unchanged;
 * neither value is checked for null.
 */
package org.sonatype.nexus.store;

/**
 * An entry holding its content as given.
 */
public class DefaultEntry
    implements Entry
{
  private final String id;

  private final Object content;

  public DefaultEntry(final String id, final Object content) {
    this.id = id;
    this.content = content;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public Object getContent() {
    return content;
  }
}
