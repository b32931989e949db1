/*
 * Declares no members of its own; every operation comes from ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.p2;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface P2ComponentTagDAO
    extends ComponentTagDAO
{
}
