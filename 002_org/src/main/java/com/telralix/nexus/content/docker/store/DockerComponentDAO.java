package com.telralix.nexus.content.docker.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

/**
 * Docker component DAO: the images (name) and their tags (version); inherits every query from ComponentDAO.
 */
public interface DockerComponentDAO
    extends ComponentDAO
{
}
