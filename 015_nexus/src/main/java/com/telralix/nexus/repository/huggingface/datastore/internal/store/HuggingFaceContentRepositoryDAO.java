package com.telralix.nexus.repository.huggingface.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

/**
 * Exists only to give the store a HuggingFace-specific ContentRepository DAO type.
 */
public interface HuggingFaceContentRepositoryDAO
    extends ContentRepositoryDAO
{
}
