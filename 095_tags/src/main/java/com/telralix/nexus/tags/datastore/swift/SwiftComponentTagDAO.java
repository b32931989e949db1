/*
 * Gives the swift format its own component tag DAO type, inheriting every ComponentTagDAO
 * operation unchanged.
 */
package com.telralix.nexus.tags.datastore.swift;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface SwiftComponentTagDAO extends ComponentTagDAO {
}
