/*
 * Declares no members of its own; every operation comes from ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.gitlfs;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface GitLfsComponentTagDAO
    extends ComponentTagDAO
{
}
