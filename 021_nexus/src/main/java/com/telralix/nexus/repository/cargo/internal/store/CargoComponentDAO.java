package com.telralix.nexus.repository.cargo.internal.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

/**
 * Cargo component DAO; inherits every query from ComponentDAO and adds none.
 */
public interface CargoComponentDAO
    extends ComponentDAO
{
}
