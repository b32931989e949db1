/*
 * Declares no members of its own; every operation comes from ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.helm;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface HelmComponentTagDAO
    extends ComponentTagDAO
{
}
