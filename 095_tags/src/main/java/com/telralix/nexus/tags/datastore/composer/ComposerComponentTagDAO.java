/*
 * Composer-typed component tag DAO; it adds nothing to ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.composer;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface ComposerComponentTagDAO
    extends ComponentTagDAO
{
}
