package com.telralix.nexus.repository.huggingface.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Binds the five HuggingFace DAO types to the generic format store support under the "huggingface" qualifier.
 */
@Qualifier("huggingface")
public class HuggingFaceStoresProvider
    extends FormatStoreSupport<HuggingFaceContentRepositoryDAO, HuggingFaceComponentDAO, HuggingFaceAssetDAO,
    HuggingFaceAssetBlobDAO, HuggingFaceBrowseNodeDAO>
{
}
