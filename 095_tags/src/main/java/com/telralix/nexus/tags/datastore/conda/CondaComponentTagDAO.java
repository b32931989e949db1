/*
 * Conda-typed component tag DAO; it adds nothing to ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.conda;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface CondaComponentTagDAO
    extends ComponentTagDAO
{
}
