/*
 * Docker-typed component tag DAO; it adds nothing to ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.docker;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface DockerComponentTagDAO
    extends ComponentTagDAO
{
}
