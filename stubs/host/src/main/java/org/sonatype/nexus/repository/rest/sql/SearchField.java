/*
 * Stand-in for the host's search API: the columns a search mapping can point at.
 */
package org.sonatype.nexus.repository.rest.sql;

public enum SearchField
{
  FORMAT_FIELD_1, FORMAT_FIELD_2, FORMAT_FIELD_3, FORMAT_FIELD_4, FORMAT_FIELD_5, FORMAT_FIELD_6, NAMESPACE, NAME, VERSION, REPOSITORY_NAME, FORMAT, KEYWORDS, TAGS, PRERELEASE
}
