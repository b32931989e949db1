/*
 * Stand-in for the host's search REST API: adds to the REST form of a component a search found.
 */
package org.sonatype.nexus.repository.rest;

import org.sonatype.nexus.repository.rest.api.ComponentXO;
import org.sonatype.nexus.repository.search.ComponentSearchResult;

public interface SearchResourceExtension
{
  ComponentXO updateComponentXO(ComponentXO componentXO, ComponentSearchResult hit);
}
