/*
 * Ties the Composer DAO interfaces for content repositories, components, assets, asset blobs and
 * browse nodes together as the format's store support, identified by the composer qualifier.
 */
package com.telralix.nexus.repository.composer.internal.store;

import com.telralix.nexus.repository.composer.internal.store.browse.ComposerBrowseNodeDAO;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.springframework.beans.factory.annotation.Qualifier;

@Qualifier("composer")
public class ComposerStoresProvider extends FormatStoreSupport<ComposerContentRepositoryDAO, ComposerComponentDAO, ComposerAssetDAO,
    ComposerAssetBlobDAO, ComposerBrowseNodeDAO>
{
}
