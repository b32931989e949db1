/*
 * Types FormatStoreSupport with the five Swift DAO interfaces under the "swift" qualifier, adding
 * no members of its own.
 */
package com.telralix.nexus.repository.swift.internal.store;

import com.telralix.nexus.repository.swift.internal.store.browse.SwiftBrowseNodeDAO;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.springframework.beans.factory.annotation.Qualifier;

@Qualifier("swift")
public class SwiftStoresProvider extends FormatStoreSupport<SwiftContentRepositoryDAO, SwiftComponentDAO, SwiftAssetDAO, SwiftAssetBlobDAO, SwiftBrowseNodeDAO> {
}
