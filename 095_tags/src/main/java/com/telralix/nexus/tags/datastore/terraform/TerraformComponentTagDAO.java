/*
 * Gives the terraform format its own component tag DAO type, inheriting every ComponentTagDAO
 * operation unchanged.
 */
package com.telralix.nexus.tags.datastore.terraform;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface TerraformComponentTagDAO extends ComponentTagDAO {
  // no additional operations
}
