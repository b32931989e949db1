/*
 * Stand-in for the host's search API: adds values of a stored component to its search record.
 */
package org.sonatype.nexus.repository.content.search.sql;

import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.search.sql.SearchRecord;

public interface SearchRecordExtension
{
  void contribute(SearchRecord searchRecord, FluentComponent component);
}
