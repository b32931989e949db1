/*
 * Stand-in for the host's search API: a format's search mappings.
 */
package org.sonatype.nexus.repository.rest;

public interface SearchMappings
{
  Iterable<SearchMapping> get();
}
