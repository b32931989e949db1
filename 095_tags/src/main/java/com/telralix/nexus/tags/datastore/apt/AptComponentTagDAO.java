/*
 * Apt-typed component tag DAO; it adds nothing to ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.apt;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface AptComponentTagDAO
    extends ComponentTagDAO
{
}
