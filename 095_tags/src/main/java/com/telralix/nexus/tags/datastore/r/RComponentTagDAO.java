/*
 * Gives the r format its own component tag DAO type, inheriting every ComponentTagDAO operation
 * unchanged.
 */
package com.telralix.nexus.tags.datastore.r;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface RComponentTagDAO extends ComponentTagDAO {
  // no additional operations
}
