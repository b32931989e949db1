package com.telralix.nexus.tags.datastore.npm;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

/**
 * Component tag data access object
 */
public interface NpmComponentTagDAO
    extends ComponentTagDAO
{
}
