package com.telralix.nexus.repository.huggingface.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

/**
 * Exists only to give the store a HuggingFace-specific Asset DAO type.
 */
public interface HuggingFaceAssetDAO
    extends AssetDAO
{
}
