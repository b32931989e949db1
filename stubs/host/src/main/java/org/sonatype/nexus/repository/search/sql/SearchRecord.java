/*
 * Stand-in for the host's search API: the searchable values of a component.
 */
package org.sonatype.nexus.repository.search.sql;

import java.util.List;

public interface SearchRecord
{
  void addKeyword(String keyword);

  void addFormatFieldValue1(String value);

  void addFormatFieldValue2(String value);

  void addFormatFieldValue3(String value);

  void addFormatFieldValue4(String value);

  void addFormatFieldValue5(String value);

  void addFormatFieldValue6(String value);

  /**
   * The names of the component's tags.
   */
  void setTags(List<String> tags);
}
