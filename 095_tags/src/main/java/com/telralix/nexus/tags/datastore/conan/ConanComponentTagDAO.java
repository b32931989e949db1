/*
 * Conan-typed component tag DAO; it adds nothing to ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.conan;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface ConanComponentTagDAO
    extends ComponentTagDAO
{
}
