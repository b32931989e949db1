/*
 * Stand-in for the older host's REST model: writes each element of a list under one alias, and
 * reads such a list back (the same converter under the name later hosts gave it).
 */
package org.sonatype.nexus.rest.model;

public class AliasingListConverter
    extends org.sonatype.plexus.rest.xstream.AliasingListConverter
{
  public AliasingListConverter(final Class<?> type, final String alias) {
    super(type, alias);
  }
}
