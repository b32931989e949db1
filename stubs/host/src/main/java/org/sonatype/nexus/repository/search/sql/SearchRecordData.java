/*
 * Stand-in for the host's search table row: the values of a component a search compares, by search field.
 */
package org.sonatype.nexus.repository.search.sql;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.repository.rest.sql.SearchField;

public class SearchRecordData
    implements SearchRecord, SearchResult
{
  private final Map<SearchField, List<String>> values = new EnumMap<>(SearchField.class);

  public void add(final SearchField field, final String value) {
    if (value != null) {
      values.computeIfAbsent(field, key -> new ArrayList<>()).add(value);
    }
  }

  public List<String> values(final SearchField field) {
    return values.getOrDefault(field, List.of());
  }

  @Override
  public void addKeyword(final String keyword) {
    add(SearchField.KEYWORDS, keyword);
  }

  @Override
  public void addFormatFieldValue1(final String value) {
    add(SearchField.FORMAT_FIELD_1, value);
  }

  @Override
  public void addFormatFieldValue2(final String value) {
    add(SearchField.FORMAT_FIELD_2, value);
  }

  @Override
  public void addFormatFieldValue3(final String value) {
    add(SearchField.FORMAT_FIELD_3, value);
  }

  @Override
  public void addFormatFieldValue4(final String value) {
    add(SearchField.FORMAT_FIELD_4, value);
  }

  @Override
  public void addFormatFieldValue5(final String value) {
    add(SearchField.FORMAT_FIELD_5, value);
  }

  @Override
  public void addFormatFieldValue6(final String value) {
    add(SearchField.FORMAT_FIELD_6, value);
  }

  @Override
  public void setTags(final List<String> tags) {
    values.put(SearchField.TAGS, new ArrayList<>(tags));
  }

  @Override
  public List<String> tags() {
    return values(SearchField.TAGS);
  }
}
