/*
 * Cargo-typed component tag DAO; it adds nothing to ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.cargo;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface CargoComponentTagDAO
    extends ComponentTagDAO
{
}
