/*
 * Stand-in for the host's search API: the order of sorted search hits.
 */
package org.sonatype.nexus.repository.search;

public enum SortDirection
{
  ASC,
  DESC
}
