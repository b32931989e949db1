/*
 * Declares the Composer browse node DAO with no methods beyond BrowseNodeDAO.
 */
package com.telralix.nexus.repository.composer.internal.store.browse;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

public interface ComposerBrowseNodeDAO
    extends BrowseNodeDAO
{
}
