package com.telralix.nexus.repository.huggingface.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

/**
 * Exists only to give the store a HuggingFace-specific Component DAO type.
 */
public interface HuggingFaceComponentDAO
    extends ComponentDAO
{
}
