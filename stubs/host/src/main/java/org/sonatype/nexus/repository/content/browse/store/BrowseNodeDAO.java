/*
 * Stand-in for the host's browse store: the browse tree table of a format (schema template, "${format}"; the
 * stand-in builds no browse tree).
 */
package org.sonatype.nexus.repository.content.browse.store;

import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.SchemaTemplate;

@SchemaTemplate("format")
public interface BrowseNodeDAO
    extends ContentDataAccess
{
}
