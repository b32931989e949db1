/*
 * Declares no members of its own; every operation comes from ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore.maven;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface Maven2ComponentTagDAO
    extends ComponentTagDAO
{}
