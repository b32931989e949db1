/*
 * Gives the yum format its own component tag DAO type, inheriting every ComponentTagDAO operation
 * unchanged.
 */
package com.telralix.nexus.tags.datastore.yum;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface YumComponentTagDAO extends ComponentTagDAO {
  // no additional operations
}
