/*
 * Stand-in for the host's data access API: a mapper of records known by a string id; its mapper XML has the
 * statements browse, create, read, update and delete.
 */
package org.sonatype.nexus.datastore.api;

import java.util.Optional;

import org.apache.ibatis.annotations.Param;

public interface IdentifiedDataAccess<E>
    extends DataAccess
{
  Iterable<E> browse();

  void create(E entity);

  Optional<E> read(@Param("id") String id);

  boolean update(E entity);

  boolean delete(@Param("id") String id);
}
