/*
 * Gives the rubygems format its own component tag DAO type, inheriting every ComponentTagDAO
 * operation unchanged.
 */
package com.telralix.nexus.tags.datastore.rubygems;

import com.telralix.nexus.tags.datastore.ComponentTagDAO;

public interface RubygemsComponentTagDAO extends ComponentTagDAO {
  // no additional operations
}
