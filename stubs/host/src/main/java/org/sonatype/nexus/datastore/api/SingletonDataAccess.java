/*
 * Stand-in for the host's data access API: a mapper of a table that holds at most one record; its mapper XML has
 * the statements get, set (insert or replace) and clear.
 */
package org.sonatype.nexus.datastore.api;

import java.util.Optional;

public interface SingletonDataAccess<E>
    extends DataAccess
{
  Optional<E> get();

  void set(E entity);

  boolean clear();
}
