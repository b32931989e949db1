package com.telralix.nexus.repository.huggingface.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

/**
 * Exists only to give the store a HuggingFace-specific AssetBlob DAO type.
 */
public interface HuggingFaceAssetBlobDAO
    extends AssetBlobDAO
{
}
