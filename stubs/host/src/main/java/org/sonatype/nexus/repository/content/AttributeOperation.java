/*
 * Stand-in for the host's content API: how attributes given for a key change those stored.
 */
package org.sonatype.nexus.repository.content;

public enum AttributeOperation
{
  /** the given value replaces the stored one */
  SET,
  /** the given map's entries are put over the stored map's */
  OVERLAY,
  /** a stored value equal to the given one goes away */
  APPEND,
  /** the key goes away */
  REMOVE
}
