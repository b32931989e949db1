/*
 * Declares the Swift content repository DAO, adding nothing to ContentRepositoryDAO.
 */
package com.telralix.nexus.repository.swift.internal.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

public interface SwiftContentRepositoryDAO extends ContentRepositoryDAO {

}
