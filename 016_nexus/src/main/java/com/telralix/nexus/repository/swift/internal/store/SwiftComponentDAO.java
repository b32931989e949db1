/*
 * Declares the Swift component DAO, adding nothing to ComponentDAO.
 */
package com.telralix.nexus.repository.swift.internal.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

public interface SwiftComponentDAO
    extends ComponentDAO
{
}
