/*
 * Gives the raw format its own component tag DAO type, inheriting every ComponentTagDAO operation
 * unchanged.
 */
package com.telralix.nexus.tags.datastore.raw;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface RawComponentTagDAO extends ComponentTagDAO {
  // no additional operations
}
