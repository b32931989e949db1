/*
 * Cocoapods-typed component tag DAO; it adds nothing to ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.cocoapods;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface CocoapodsComponentTagDAO
    extends ComponentTagDAO
{
}
