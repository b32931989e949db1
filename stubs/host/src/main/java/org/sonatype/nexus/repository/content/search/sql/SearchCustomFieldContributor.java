/*
 * Stand-in for the host's search API: adds a format's fields to an asset's search record.
 */
package org.sonatype.nexus.repository.content.search.sql;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.search.sql.SearchRecord;

public interface SearchCustomFieldContributor
{
  void populateSearchCustomFields(SearchRecord searchRecord, Asset asset);
}
