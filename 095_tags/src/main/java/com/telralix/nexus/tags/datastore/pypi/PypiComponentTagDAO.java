/*
 * Declares no members of its own; every operation comes from ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.pypi;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface PypiComponentTagDAO
    extends ComponentTagDAO
{
}
