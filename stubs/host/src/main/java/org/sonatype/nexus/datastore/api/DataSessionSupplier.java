/*
 * Stand-in for the host's data session supplier: hands out the DAOs of the data store, each registered (with the
 * DAOs it expects first) under the given template variables before its first use.
 */
package org.sonatype.nexus.datastore.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Component
public class DataSessionSupplier
{
  private final MyBatisDataStore dataStore;

  public DataSessionSupplier(final MyBatisDataStore dataStore) {
    this.dataStore = dataStore;
  }

  /**
   * A connection to the data store of the name (the stand-in has one store).
   */
  public Connection openConnection(final String storeName) throws SQLException {
    return dataStore.openConnection();
  }

  public <D extends DataAccess> D access(final Class<D> dao, final Map<String, String> variables) {
    Expects expects = AnnotationUtils.findAnnotation(dao, Expects.class);
    if (expects != null) {
      for (Class<? extends DataAccess> expected : expects.value()) {
        dataStore.register(expected);
      }
    }
    dataStore.register(dao, variables);
    return dataStore.access(dao);
  }
}
