package com.telralix.nexus.repository.huggingface.datastore.internal.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

/**
 * Exists only to give the store a HuggingFace-specific BrowseNode DAO type.
 */
public interface HuggingFaceBrowseNodeDAO
    extends BrowseNodeDAO
{
}
