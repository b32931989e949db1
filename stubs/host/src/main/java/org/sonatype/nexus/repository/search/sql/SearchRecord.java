/*
 * Stand-in for the host's search API: the searchable values of a component.
 */
package org.sonatype.nexus.repository.search.sql;

public interface SearchRecord
{
  void addKeyword(String keyword);

  void addFormatFieldValue1(String value);

  void addFormatFieldValue2(String value);
}
